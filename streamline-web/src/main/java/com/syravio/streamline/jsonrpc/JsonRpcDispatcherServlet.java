/*
 * Base servlet that reads a JSON-RPC HTTP POST body, hands it to a listener supplied by the
 * subclass along with the caller's address, host and port, and writes back whatever the listener
 * returns. Subclasses provide getJsonRpcListener, which is called once at init and again on every
 * POST. sendError wraps a JsonRpcError in a response and sends it as JSON; if sending fails, it
 * prints the failure instead of rethrowing it. Frame-based validation is switched off in the
 * constructor, and checkCallPreconditions accepts every request.
 */
package com.syravio.streamline.jsonrpc;

import com.syravio.streamline.CommServlet;
import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerMap;
import com.syravio.streamline.web.HttpServices;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class JsonRpcDispatcherServlet extends CommServlet {

	protected JsonRpcListener listener;

	public JsonRpcDispatcherServlet() {
		this.frameBasedValidation = false;
	}

	protected abstract JsonRpcListener getJsonRpcListener() throws ServletException;

	public void init() throws ServletException {
		super.init();
		// Builds the listener ahead of the first call; doInnerPost asks for it again, so a listener
		// cleared since then is rebuilt.
		getJsonRpcListener();
	}

	protected void sendError(HttpServletRequest req, HttpServletResponse resp, int errorCode, String errorMessage, Object errorValue) {
		try {
			JsonRpcError jsonError = new JsonRpcError(errorCode, errorMessage, errorValue);
			if (this.logger != null)
				this.logger.error("Sending error message:" + jsonError);
			HttpServices.sendJSONMessage(req, resp, jsonError.wrapResponse());
		} catch (StreamLineException e) {
			e.printStackTrace();
		}
	}

	protected void doInnerPost(HttpServletRequest req, HttpServletResponse resp) throws StreamLineException {
		String requestString = HttpServices.getRequestBody(req);
		// The client details reach the listener as its second argument under the keys
		// user_address, user_host and user_port, with the port converted to a string.
		InnerMap map = new InnerMap(
				"user_address", req.getRemoteAddr(), 
				"user_host", req.getRemoteHost(), 
				"user_port", String.valueOf(req.getRemotePort()));

		if (logger!=null)
			logger.debug("Received HTTP-Post body:" + requestString);
		
		Object response;
		try {
			response = getJsonRpcListener().process(requestString, map);
		} catch (ServletException e) {
			// A ServletException from obtaining the listener is rethrown as a StreamLineException,
			// the checked type this method declares.
			throw new StreamLineException(e);
		}
		// When process returns null, nothing is written to the response here.
		if (response!=null)
			sendResponse(req, resp, response);
	}	
	
	@Override
	protected boolean checkCallPreconditions(HttpServletRequest req, HttpServletResponse resp) {
		return true;
	}	
	
}
