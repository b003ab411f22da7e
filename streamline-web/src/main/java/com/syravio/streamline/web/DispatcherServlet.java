/*
 * Accepts JSON-RPC calls only over HTTP POST: the body is read, passed to the listener that a
 * subclass supplies for the ssoRequired init parameter, and any non-null result is written back as
 * JSON. A StreamLineException during processing is answered with the parse error and any other
 * exception with the internal error, while failures in writing a reply are only printed, never
 * rethrown.
 */
package com.syravio.streamline.web;

import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.error.StreamLineException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DispatcherServlet extends HttpServlet {
	
	protected int timeout = -1;
	
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	
	/**
	 * Receives the raw ssoRequired init parameter string, which is null when the parameter is not
	 * configured.
	 */
	public abstract JsonRpcListener getJsonRpcListener(String ssoRequired) throws ServletException;
	
	protected void sendError(HttpServletRequest req, HttpServletResponse resp, JsonRpcError error) {
		try {
			logger.debug("Sending error message:"+error);			
			HttpServices.sendJSONMessage(req, resp, JsonRpcResponse.createResponse(error));						
		} catch (StreamLineException exc) {
			exc.printStackTrace();
		}

	}
	
	protected void sendResponse(HttpServletRequest req, HttpServletResponse resp, Object response) {
		try {
			logger.debug("Sending response message:"+response);	
			HttpServices.sendJSONMessage(req, resp, response);						
		} catch (StreamLineException exc) {
			exc.printStackTrace();
		}
		
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET gets HTTP 400 with a plain message rather than a JSON-RPC error.
		resp.sendError (resp.SC_BAD_REQUEST, "Only post method is supported!");
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			String requestString = HttpServices.getRequestBody(req);
			logger.debug("Received HTTP-Post body:"+requestString);			
			// The listener is looked up anew on every POST; a null result means nothing is
			// written, leaving an empty reply.
			Object response = getJsonRpcListener(getServletConfig().getInitParameter("ssoRequired")).process(requestString);			
			if (response!=null) sendResponse(req, resp, response);
			
		} catch (StreamLineException exc) {			
			sendError(req, resp, JsonRpcServices.ERROR_PARSE);
			exc.printStackTrace();
		} catch (Exception exc) { 
			sendError(req, resp, JsonRpcServices.ERROR_INTERNAL_ERROR);
			exc.printStackTrace();
		}
	}
	
}
