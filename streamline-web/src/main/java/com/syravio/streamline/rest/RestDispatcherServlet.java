/*
 * Turns an HTTP request into an Invocation and passes it to a subclass's call method. The URL path
 * after the context gives the entity, an optional API version and the method. Query parameters may
 * supply the session id, API key and version. The call parameters come from the query string for
 * GET and from the JSON body otherwise. Errors go back as JSON-RPC error objects, and a non-null
 * result is sent as the response.
 */
package com.syravio.streamline.rest;

import com.syravio.streamline.CommServlet;
import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.services.reflection.Invocation;
import com.syravio.streamline.structures.collections.InnerMap;
import com.syravio.streamline.web.HttpServices;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RestDispatcherServlet extends CommServlet {

  protected abstract Object call(Invocation invocation) throws StreamLineException;

  protected String[] getRequestInfo(HttpServletRequest req) throws StreamLineException {
    // The +1 drops the slash after the context path. With context "/app" and URI "/app/users/list"
    // this gives "users/list" and then ["users", "list"]. Fewer than two segments throws.
    String uri = req.getRequestURI().substring(req.getContextPath().length() + 1);
    String[] request = uri.split("\\/");
    if (request.length < 2) {
      throw new StreamLineException("Invalid method call: " + uri);
    }
    return request;
  }

  protected Invocation getRequestInfo(HttpServletRequest req, HttpServletResponse resp) throws StreamLineException {
    Invocation invocation = new Invocation();

    // Unlike the other fields, the port is stored as an int, not a String.
    invocation.setClientData(new InnerMap(new Object[] { "user_address", req.getRemoteAddr(), "user_host", req.getRemoteHost(), "user_port", req.getRemotePort() }));

    if (req.getParameter("sessionId") != null) {
      invocation.setSessionId(req.getParameter("sessionId"));
    }

    if (req.getParameter("api_key") != null) {
      invocation.setApiKey(req.getParameter("api_key"));
    }

    if (req.getParameter("api_version") != null) {
      invocation.setApiVersion(req.getParameter("api_version"));
    }

    String[] rq = getRequestInfo(req);
    // Three segments read as entity, version and method. For "users/v2/list", "v2" overrides any
    // api_version parameter because it is set later. Four or more segments pass the length check
    // above but fall to the error branch.
    if (rq.length == 3) {
      invocation.setEntity(rq[rq.length - 3]);
      invocation.setApiVersion(rq[rq.length - 2]);
      invocation.setMethod(rq[rq.length - 1]);
    } else if (rq.length == 2) {
      invocation.setEntity(rq[rq.length - 2]);
      invocation.setMethod(rq[rq.length - 1]);
    } else {
      throw new StreamLineException(StreamLineException.ERROR_INVALID_REQUEST, "Cannot intepret URL called.");
    }

    // The body is read and logged for every method, including GET, where it is then ignored.
    String body = HttpServices.getJSONMessage(req);

    if (logger != null)
      logger.debug("Received HTTP-Post body:" + body);

    invocation.setParameters(req.getMethod().equalsIgnoreCase("get") ? HttpServices.getRequestParameters(req) : (Map) JsonServices.parseJSON(body));

    return invocation;
  }

  @Override
  protected void sendError(HttpServletRequest req, HttpServletResponse resp, int errorCode, String errorMessage, Object errorValue) {
    try {
      if (logger != null) {
        logger.error("Sending error message:" + errorCode + " " + errorMessage + " " + errorValue);
      }
      JsonRpcError error = new JsonRpcError(errorCode, errorMessage, errorValue);
      HttpServices.sendJSONMessage(req, resp, error.wrapResponse());
    } catch (StreamLineException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void doInnerPost(HttpServletRequest req, HttpServletResponse resp) throws StreamLineException {
    Invocation request = getRequestInfo(req, resp);

    Object res = call(request);

    // A null result from call writes no response body.
    if (res != null) {
      sendResponse(req, resp, res);
    }
  }

}
