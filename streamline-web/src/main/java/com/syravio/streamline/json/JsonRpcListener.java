/*
 * JSON-RPC processor that is its own actor: the constructor calls setActor(this), so process hands
 * each parsed request to processQuery here. processQuery looks the method up through the Invocable
 * lookups. It then re-parses the request with per-parameter type hints so the parameters arrive as
 * their declared types, and passes the typed request to the subclass's call. Positional parameters
 * are first turned into named ones. An unknown method or parameters that are neither a list nor a
 * map become error responses, not exceptions. processSimpleRequest is overridden to keep a
 * non-zero error code from the exception.
 */
package com.syravio.streamline.json;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.services.reflection.Invocable;
import com.syravio.streamline.services.reflection.Invocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public abstract class JsonRpcListener extends JsonRpcProcessor implements Invocable, JsonRpcActor {

    /**
     * The logger is used without a null check in processQuery, so it must not be null.
     */
    protected JsonRpcListener(boolean ssoRequired, Logger logger) {
        setActor(this);
        this.ssoRequired = ssoRequired;
        this.logger = logger;
    }

    public JsonRpcResponse processQuery(JsonRpcRequest request, HashMap<String, String> clientData) throws StreamLineException {
        // The Invocation is built from the request's API key, session id and method name, and
        // serves as the key for every lookup below.
        Invocation inv = new Invocation(request.getApiKey(), request.getSessionId(), request.getMethod());
//  Check if method is reckognised
        if (!isMethodReckognised(inv))
            return JsonRpcResponse.createResponse(request, JsonRpcServices.ERROR_METHOD_NOT_FOUND.getCode(), JsonRpcServices.ERROR_METHOD_NOT_FOUND.getMessage(), request.getMethod());
//  check if parameter list is OK
        //  if params is list of values
        if (request.getParams() instanceof List) {
            // Names and types must follow the order of the positional values; a count mismatch is
            // rejected with invalid-params by replaceParameters.
            List<String> names = getParameterNames(inv);
            List<Class> types = getParameterTypes(inv);
            JsonRpcRequest typisedRequest = getTypisedRequest(request, names, types);
            logger.debug("Typised request with parameter list: " + typisedRequest);
            return call(typisedRequest, clientData);
        }
        //  else if params is map of values
        else if (request.getParams() instanceof Map) {
            Map<String, Class> types = getParameterMap(inv);
            JsonRpcRequest typisedRequest = getTypisedRequest(request, types);
            logger.debug("Typised request with parameter map: " + typisedRequest);
            return call(typisedRequest, clientData);
        }
//  return err.invalid_params if no parameter methods are appropriate
        else {
            // This branch also covers a request with no params at all, since null is neither a
            // List nor a Map.
            return JsonRpcResponse.createResponse(request, JsonRpcServices.ERROR_INVALID_PARAMS.getCode(), JsonRpcServices.ERROR_INVALID_PARAMS.getMessage(), null);
        }
    }

    public void processResponse(JsonRpcResponse response, HashMap<String, String> clientData) {
        //  do nothing
    }

    /**
     * UnsupportedOperationException is not a StreamLineException, so it is not caught by
     * processSimpleRequest.
     */
    public Object execute(Invocation invocation) throws StreamLineException {
        throw new UnsupportedOperationException("This method is not allowed here.");
    }

    protected abstract JsonRpcResponse call(JsonRpcRequest request, HashMap<String, String> clientData);

    /**
     * The input request is changed in place: its positional values become a name-to-value map. It
     * is then written to JSON and parsed back with hints keyed ".params.<name>". Example: names
     * [a, b], types [Integer, String] and params [1, "x"] give params {a: 1, b: "x"} with hint
     * ".params.a" mapped to Integer.
     */
    protected JsonRpcRequest getTypisedRequest(JsonRpcRequest request, List<String> parameterNames, List<Class> parameterTypes) throws StreamLineException {
        request.replaceParameters(parameterNames, parameterTypes);
        String content = JsonServices.toJSON(request);
        HashMap<String, Class> hints = new HashMap<String, Class>();
        for (int i = 0; i < parameterNames.size(); i++) {
            String s = parameterNames.get(i);
            hints.put(".params." + s, parameterTypes.get(i));
        }
        try {
            return JsonServices.parseJSON(content, JsonRpcRequest.class, hints);
        } catch (Exception e) {
            e.printStackTrace();
            // The parser's message travels as the error payload, so the client sees why typing
            // failed.
            throw new StreamLineException(JsonRpcServices.ERROR_INVALID_REQUEST.getCode(), JsonRpcServices.ERROR_INVALID_REQUEST.getMessage(), e.getMessage());
        }
    }

    /**
     * Map parameters keep their names; only names present in types get a hint, and others are
     * parsed without one.
     */
    protected JsonRpcRequest getTypisedRequest(JsonRpcRequest request, Map<String, Class> types) throws StreamLineException {
        String content = JsonServices.toJSON(request);
        HashMap<String, Class> hints = new HashMap<String, Class>();
        for (String s : types.keySet()) {
            hints.put(".params." + s, types.get(s));
        }
        try {
            return JsonServices.parseJSON(content, JsonRpcRequest.class, hints);
        } catch (Exception e) {
            throw new StreamLineException(JsonRpcServices.ERROR_INVALID_REQUEST.getCode(), JsonRpcServices.ERROR_INVALID_REQUEST.getMessage(), e.getMessage());
        }
    }

    /**
     * Notifications are run but get no response. A StreamLineException from the actor is answered
     * with its error code; one without a code becomes an internal-error response carrying its
     * message.
     */
    protected JsonRpcResponse processSimpleRequest(JsonRpcRequest request, HashMap<String, String> clientData) {
        try {
            JsonRpcResponse response = actor.processQuery(request, clientData);
            //  a notification is run, but we should not return anything
            return request.isNotification() ? null : response;
        } catch (StreamLineException se) {
            //  log error and return its error, or an "Internal Error" message
            se.printStackTrace();
            if (request.isNotification())
                return null;
            // A code of 0 counts as "no code", which falls through to the internal-error reply
            // below.
            if (se.getErrorCode() != 0)
                return JsonRpcResponse.createResponse(request, se.getErrorCode(), se.getMessage(), se.getPayLoad());
            return JsonRpcResponse.createResponse(request, JsonRpcServices.ERROR_INTERNAL_ERROR.getCode(), JsonRpcServices.ERROR_INTERNAL_ERROR.getMessage(), se.getMessage());
        }
    }

}
