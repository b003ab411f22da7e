/*
 * Accepts JSON-RPC only over HTTP POST and answers GET with 400. doPost reads the body and asks
 * the subclass for a listener, passing the ssoRequired servlet init parameter. It hands the body
 * to that listener and writes any non-null result back as JSON. A StreamLineException becomes a
 * JSON-RPC parse error and any other exception an internal error. Send failures inside sendError
 * and sendResponse are printed, not rethrown, so doPost never sees them. Subclasses can read and
 * set a timeout that this class only stores.
 */
package com.syravio.streamline.jsonrpc;

import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.web.HttpServices;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The dispatcherServlet for JSONRPC, can be overwritten to support different kind of 
 * jsonrpc dispatches.
 * Notice, that it is related to one JsonRpcListener, that should be overwritten, too.
 * It holds a timeout value, which can be set and read by subclasses.
 *
 */
abstract public class JsonDispatcherServlet extends HttpServlet{

	/**
	 * Starts at -1; nothing here reads it, so its meaning is left to subclasses.
	 */
	protected int timeout=-1;
	protected Logger logger=LoggerFactory.getLogger(getClass());

	public int getTimeout() {
		return timeout;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * Called on every POST with the raw init parameter, which is null when the servlet config does
	 * not define it.
	 */
	public abstract JsonRpcListener getJsonRpcListener(String ssoRequired)throws ServletException;
	
	/**
	 * The error is wrapped in a JSON-RPC response object before sending; a StreamLineException
	 * while sending is only printed.
	 */
	protected void sendError(HttpServletRequest req, HttpServletResponse resp, JsonRpcError error){
		try {
			logger.debug("Sending error message:"+error);
			HttpServices.sendJSONMessage(req, resp, JsonRpcResponse.createResponse(error));
		} catch (StreamLineException e) {
			e.printStackTrace();
		}
	}

	protected void sendResponse(HttpServletRequest req, HttpServletResponse resp, Object response){
		try {
			logger.debug("Sending response message:"+response);
			HttpServices.sendJSONMessage(req, resp, response);
		} catch (StreamLineException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Every GET gets HTTP 400, whatever its query.
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Only post method is supported!");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			String requestString=HttpServices.getRequestBody(req);
			logger.debug("Received HTTP-Post body:"+requestString);
			Object response=getJsonRpcListener(getServletConfig().getInitParameter("ssoRequired")).process(requestString);
			// When process returns null, nothing is written, so the client gets an empty body.
			if( response!=null )
				sendResponse(req, resp, response);
		} catch (StreamLineException e) {
			// Any StreamLineException, whether from reading the body or from the listener, is
			// reported as a parse error.
			sendError(req, resp, JsonRpcServices.ERROR_PARSE);
			e.printStackTrace();
		}catch(Exception e){
			// Other exceptions, including a ServletException from getJsonRpcListener, become an
			// internal-error response.
			sendError(req, resp, JsonRpcServices.ERROR_INTERNAL_ERROR);
			e.printStackTrace();
		}
	}
}
