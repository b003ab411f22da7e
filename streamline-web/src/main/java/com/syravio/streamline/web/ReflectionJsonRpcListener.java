/*
 * Serves JSON-RPC requests by mapping each RPC method name to a configured reflection reference
 * and invoking the Java method of the same name. The Method, its parameter names, its parameter
 * types and a name-to-type map are looked up once per method name and cached in concurrent maps.
 * Every getter and the session-level call fill these caches on a miss before reading them. A call
 * resolves the method, validates the session, builds arguments from the request's named parameters
 * and invokes the method on the type or on a new instance, wrapping the result in a response.
 */
package com.syravio.streamline.web;

import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.ReflectionReference;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class ReflectionJsonRpcListener extends JsonRpcListener {
	
	/**
	 * The keys are the accepted RPC method names; this class only reads the map after
	 * construction.
	 */
	private HashMap<String, ReflectionReference> references;
	private ConcurrentHashMap<String, Method> reflectReferences = new ConcurrentHashMap<String, Method>();
	private ConcurrentHashMap<String, List<String>> reflectFormalParameterNames = new ConcurrentHashMap<String, List<String>>();
	private ConcurrentHashMap<String, List<Class>> reflectFormalParameterTypes = new ConcurrentHashMap<String, List<Class>>();
	/**
	 * For each method name, maps each formal parameter name to its type.
	 */
	private ConcurrentHashMap<String, Map<String, Class>> reflectFormalParameterMaps = new ConcurrentHashMap<String, Map<String, Class>>();	

	public ReflectionJsonRpcListener(boolean ssoRequired, Logger logger, 
			HashMap<String, ReflectionReference> references) {
		super(ssoRequired, logger);
		this.references = references;
	}
	
	/**
	 * The Java method is looked up under the same name as the RPC method. All four caches are
	 * filled together, reflectReferences last, so a key in reflectReferences means the others are
	 * present, also to other threads.
	 */
	protected void collectReflectionReference(String methodname) throws StreamLineException {
		ReflectionReference reference = references.get(methodname);
		// An unknown name fails before any cache is written.
		if (reference==null) throw new StreamLineException("Method is not reckognised: "+ methodname);
		try {			
			Method method = ReflectionServices.getMethod(reference.getTypeReference(), methodname);
			reflectFormalParameterNames.put(methodname, 
					ReflectionServices.getFormalParameterNames(method));
			reflectFormalParameterTypes.put(methodname, 
					ReflectionServices.getFormalParameterTypes(method));
			reflectFormalParameterMaps.put(methodname, 
					ReflectionServices.getFormalParameterMap(method));			
			reflectReferences.put(methodname, method);
		} catch (NoSuchMethodException exc) {
			// The lookup fails before any put, so nothing is cached and the next request for this
			// name retries the lookup.
			throw new StreamLineException("Cannot find the referred member: " + reference);
		}
	}
		
	@Override
	protected boolean isMethodReckognised(String methodname) {
		// Only the configuration is checked here, so a name with no matching Java member passes
		// this test and fails later, on its first parameter lookup or call.
		return references.containsKey(methodname);
	}
	
	@Override
	protected List<String> getParameterNames(String sessionId, String methodname) throws StreamLineException {
		// Reflection data is collected lazily on the first use of each method name.
		if (!reflectReferences.containsKey(methodname)) collectReflectionReference(methodname); 
		return reflectFormalParameterNames.get(methodname);
	}


	@Override
	protected List<Class> getParameterTypes(String sessionId, String methodname) throws StreamLineException {
		if (!reflectReferences.containsKey(methodname)) collectReflectionReference(methodname);
		return reflectFormalParameterTypes.get(methodname);
	}

	@Override
	protected Map<String, Class> getParameterMap(String sessionId, String methodname) throws StreamLineException {
		if (!reflectReferences.containsKey(methodname)) collectReflectionReference(methodname);
		return reflectFormalParameterMaps.get(methodname);
	}

	@Override
	protected JsonRpcResponse call(String sessionId, JsonRpcRequest jsonRpcRequest)
			throws StreamLineException {
		// An unknown method fails here, before the session id is validated.
		if (!reflectReferences.containsKey(jsonRpcRequest.getMethod())) 
			collectReflectionReference(jsonRpcRequest.getMethod());
			
		try {
			validateSessionId(sessionId);
			// This overload reads the cached Method, so it depends on the cache fill above.
			Object payload = call(jsonRpcRequest);
			JsonRpcResponse response = JsonRpcResponse.createResponse(jsonRpcRequest, payload);
			logger.debug("Response received: "+response);
			return response;
		} catch (Exception exc) {
			// The full stack trace is logged here because the rethrown exception carries only the
			// message.
			logger.error(exc.getMessage(), exc);
			// Every failure, including a rejected session, is reported with the internal-error
			// code and the original message as detail.
			throw new StreamLineException(JsonRpcServices.ERROR_INTERNAL_ERROR.getCode(), JsonRpcServices.ERROR_INTERNAL_ERROR.getMessage(), exc.getMessage());
		}
	}

	/**
	 * The result is cast to T unchecked; the session-level caller treats it as a plain Object
	 * payload.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T call(JsonRpcRequest json) throws StreamLineException {		
		// Parameters are taken from the request as a name-to-value map and matched to the cached
		// Method.
		Object[] arguments = JsonRpcServices.getParameters(reflectReferences.get(json.getMethod()), (Map)json.getParams());
		try {
			ReflectionReference ref = references.get(json.getMethod());
			logger.debug("Calling "+ref+" using: "+new InnerList(arguments));
			return (T)ReflectionServices.invokeMethod(reflectReferences.get(json.getMethod()),
					ref.isStaticReference() ? ref.getTypeReference() : ref.newInstance(), arguments);
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new StreamLineException(JsonRpcServices.ERROR_INTERNAL_ERROR.getCode(), JsonRpcServices.ERROR_INTERNAL_ERROR.getMessage(), exc.getMessage());
		}
	}
	
}
