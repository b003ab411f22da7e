/*
 * Hands the raw HTTP POST body, together with the caller's remote address, host and port, to a
 * subclass's call method, and sends back whatever non-null result it returns. The constructor
 * turns frame-based validation off.
 */
package com.syravio.streamline.purity;

import com.syravio.streamline.CommServlet;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerMap;
import com.syravio.streamline.web.HttpServices;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class PureServlet extends CommServlet {

  public PureServlet() {
    frameBasedValidation = false;
  }

  protected abstract Object call(String requestBody, HashMap<String, String> clientData) throws StreamLineException;

  @Override
  protected void doInnerPost(HttpServletRequest req, HttpServletResponse resp) throws StreamLineException {
    String requestString = HttpServices.getRequestBody(req);
    // The port goes through String.valueOf so that every value in the client-data map is a String,
    // as the call signature expects.
    InnerMap map = new InnerMap(new Object[] { "user_address", req.getRemoteAddr(), "user_host", req.getRemoteHost(), "user_port", String.valueOf(req.getRemotePort()) });

    if (logger != null) {
      logger.debug("Received HTTP-Post body:" + requestString);
    }

    Object res = call(requestString, map);

    // A null result writes no response body.
    if (res != null) {
      sendResponse(req, resp, res);
    }
  }
}
