/*
 * Dispatches JSON-RPC requests to methods found by reflection, delegating lookup, parameter
 * metadata and execution to a ReflectionInvocationManager built from the given references.
 * call(request, clientData) builds an Invocation from the request's API key, session id and
 * method, runs it through the protected call(inv, json), and wraps the returned value in a
 * response that carries the request id. Failures are caught and turned into internal-error
 * responses, so the caller receives a JSON-RPC reply instead of an exception. The public query
 * methods forward straight to the manager.
 */
package com.syravio.streamline.jsonrpc;

import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.error.ExceptionServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.Invocation;
import com.syravio.streamline.services.reflection.ReflectionInvocationManager;
import com.syravio.streamline.services.reflection.ReflectionReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ReflectionJsonRpcListener extends JsonRpcListener {

	protected ReflectionInvocationManager manager;
	
	public ReflectionJsonRpcListener(boolean ssoRequired, Logger logger, Map<String,ReflectionReference>references) throws StreamLineException {
		super(ssoRequired, logger);
		this.manager = new ReflectionInvocationManager(logger, references);
	}
	
	public boolean isMethodReckognised(Invocation invocation) {
		return manager.isMethodReckognised(invocation);
	}

	public boolean hasMessageProcessorReturnValue(Invocation invocation) throws StreamLineException {
		return manager.hasMessageProcessorReturnValue(invocation);
	}

	public List<String> getParameterNames(Invocation invocation) throws StreamLineException {
		return manager.getParameterNames(invocation);
	}	
	
	public List<Class> getParameterTypes(Invocation invocation) throws StreamLineException {
		return manager.getParameterTypes(invocation);
	}

	public Map<String,Class> getParameterMap(Invocation invocation) throws StreamLineException {
		return manager.getParameterMap(invocation);
	}	
	
	@Override
	protected JsonRpcResponse call(JsonRpcRequest jsonRpcRequest, HashMap<String, String> clientData) {
		try {
			Invocation inv = new Invocation(jsonRpcRequest.getApiKey(), jsonRpcRequest.getSessionId(), jsonRpcRequest.getMethod());
			Object payload = call(inv, jsonRpcRequest);
			// A null payload leaves result unset, and because a null result is omitted, the reply
			// then holds only jsonrpc and id.
			JsonRpcResponse response = JsonRpcResponse.createResponse(jsonRpcRequest, payload);
			logger.debug("Response received: " + response);
			return response;
		} catch (StreamLineException se) {
			logger.error(se.getMessage(), se);
			// The error data joins the exception's error code, message and payload, separated by
			// spaces.
			return JsonRpcResponse.createResponse(
					jsonRpcRequest, JsonRpcServices.ERROR_INTERNAL_ERROR.getCode(), JsonRpcServices.ERROR_INTERNAL_ERROR.getMessage(),
							se.getErrorCode()+ " " + se.getMessage() + " " + se.getPayLoad());
		} catch (Exception e) {
			// The root cause's message is appended only when getRootCause returns a throwable
			// other than the one caught; otherwise only the caught message is used.
			Throwable real = ExceptionServices.getRootCause(e);
			logger.error(e.getMessage(), e);
			return JsonRpcResponse.createResponse(
					jsonRpcRequest, JsonRpcServices.ERROR_INTERNAL_ERROR.getCode(), JsonRpcServices.ERROR_INTERNAL_ERROR.getMessage(),
							e.getMessage() + (real==e?"":" " + real.getMessage()+ " "));
		}
	}	
	
	protected Object call(Invocation inv, JsonRpcRequest json) throws StreamLineException {
		try {
			// The method is set again even though the Invocation was built with it. Params are
			// cast to a Map, so params of any other type fail the cast and come back as an
			// internal error.
			inv.setMethod(json.getMethod());
			inv.setParameters((Map) json.getParams());
			return manager.execute(inv);
		} catch(Exception e) {
			e.printStackTrace();
			// Every failure, including a StreamLineException thrown by the manager, is rewrapped
			// with the internal-error code and keeps only the original message.
			throw new StreamLineException(JsonRpcServices.ERROR_INTERNAL_ERROR.getCode(), JsonRpcServices.ERROR_INTERNAL_ERROR.getMessage() , e.getMessage());
		}
	}	
	
}
