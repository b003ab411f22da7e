/*
 * Bean for one JSON-RPC request, with type parameters for params (a List or a Map) and id. It is
 * serialized and parsed by the JSON library through its getters and setters. notification starts
 * true and only setId clears it. A request parsed with an id is answered, while a parsed request
 * without one is treated as a notification. The factory methods build "2.0" requests with an id
 * from MathServices.newId. They pass the id through the constructor, which does not clear
 * notification. Which addParameter overload works depends on whether params is a Map or a List.
 */
package com.syravio.streamline.json;

import com.syravio.streamline.services.MathServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.svenson.JSONProperty;

public class JsonRpcRequest<P,T> {

    private String jsonrpc;
    private String method;
    private P params;
    private T id;
    private String sessionId;
    private String apiKey;
    /**
     * Only setId sets this to false; the constructors leave it true even when they receive an id.
     */
    private boolean notification = true;

    /**
     * The request starts with an empty HashMap, so later addParameter calls work.
     */
    public static JsonRpcRequest<Map,String> createMapRequest(String methodName) {
        return new JsonRpcRequest<Map,String>("2.0", methodName, new HashMap<String, Object>(), MathServices.newId());
    }

    public static JsonRpcRequest<Map,String> createMapRequest(String methodName, List<String> parameterNames, List<Object> parameterValues) {
        // Values are added only when both lists are non-null; names pair with values by index.
        JsonRpcRequest<Map, String> request = new JsonRpcRequest<Map,String>("2.0", methodName, new HashMap<String, Object>(), MathServices.newId());
        if (parameterNames != null && parameterValues != null)
            request.addParameters(parameterNames, parameterValues);
        return request;
    }

    public static JsonRpcRequest<List,String> createListRequest(String methodName, Object ... parameters) {
        // With no arguments, params stays an empty LinkedList rather than null.
        JsonRpcRequest<List,String> request = new JsonRpcRequest<List,String>("2.0", methodName, new LinkedList<Object>(), MathServices.newId());
        if (parameters.length>0)
            request.addParameters(parameters);
        return request;
    }

    public static JsonRpcRequest<List,String> createListRequest(String methodName, List parameters) {
        // A non-null list replaces the empty one and is stored as given, so later changes to that
        // list show up in params.
        JsonRpcRequest<List,String> request = new JsonRpcRequest<List,String>("2.0", methodName, new LinkedList(), MathServices.newId());
        if (parameters!=null)
            request.setParams(parameters);
        return request;
    }

    public JsonRpcRequest(){
    }

    public JsonRpcRequest(String jsonrpc, String method, P params, T id) {
        this(jsonrpc, method, params, id, null);
    }

    public JsonRpcRequest(String jsonrpc, String method, P params, T id, String sessionId) {
        this.jsonrpc = jsonrpc;
        this.method = method;
        this.params = params;
        this.id = id;
        this.sessionId = sessionId;
    }

    public P getParams() {
        return params;
    }

    public void setParams(P params) {
        this.params=params;
    }

    public T getId() {
        return id;
    }

    public void setId(T id){
        // Any call, even with a null id, marks the request as one that expects a response.
        this.notification=false;
        this.id = id;
    }

    /**
     * Kept out of the JSON output; otherwise serializing this object would call this getter again.
     */
    @JSONProperty(ignore = true)
    public String getRpcString() throws StreamLineException{
        return JsonServices.toJSON(this);
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Omitted from the JSON when null; apiKey below follows the same rule.
     */
    @JSONProperty(ignoreIfNull = true)
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @JSONProperty(ignore = true)
    public boolean isNotification(){
        return notification;
    }

    @SuppressWarnings("unchecked")
    public void addParameter(String name, Object value){
        ((Map)params).put(name,value);
    }

    @SuppressWarnings("unchecked")
    public void addParameters(Object ... os){
        // Needs params to be a List, as built by createListRequest.
        for(Object o : os)
            ((List)params).add(o);
    }

    public void addParameters(List<String> parameterNames, List<Object> parameterValues) {
        // The loop runs over the values, so extra names are ignored and a names list shorter than
        // the values throws IndexOutOfBoundsException.
        for(int i=0; i<parameterValues.size(); i++)
            this.addParameter(parameterNames.get(i), parameterValues.get(i));
    }

    @SuppressWarnings("unchecked")
    public void replaceParameters(List<String> parameterNames, List<Class> parameterTypes) throws StreamLineException {
        HashMap namedParams = new HashMap<String,Object>();
        List values = (List) getParams();
        if (values.size()!=parameterNames.size())
            throw new StreamLineException(JsonRpcServices.ERROR_INVALID_PARAMS.getCode(), JsonRpcServices.ERROR_INVALID_PARAMS.getMessage());
        for(int i=0; i<parameterNames.size(); i++)
            namedParams.put(parameterNames.get(i), values.get(i));
        setParams((P)namedParams);
    }

    @Override
    public String toString() {
        // The text includes the API key and session id as they stand.
        return "JsonRpcRequest{" +
                "id=" + id +
                ", params=" + params +
                ", method='" + method + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", apiKey='" + apiKey + '\'' +
                ", jsonrpc='" + jsonrpc + '\'' +
                '}';
    }
}
