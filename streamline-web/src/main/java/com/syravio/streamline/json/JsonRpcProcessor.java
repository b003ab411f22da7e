/*
 * Entry point for JSON-RPC 2.0 text. process parses the string once to learn its shape and then
 * re-reads it through JsonRpcServices. An array is read as a batch of requests, an object with
 * "method" as a single request, and an object with "result" or "error" as a response. Requests go
 * to the actor set by setActor, and responses go to actor.processResponse. The result is a
 * response, a list of responses or null, left for the caller to serialize.
 */
package com.syravio.streamline.json;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.svenson.JSONParseException;

public class JsonRpcProcessor {

    protected boolean ssoRequired;

    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * The actor must be set before process is called, since every dispatch path dereferences it.
     */
    protected JsonRpcActor actor;

    protected boolean isSsoRequired() {
        return ssoRequired;
    }

    public void setSsoRequired(boolean ssoRequired) {
        this.ssoRequired = ssoRequired;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public JsonRpcActor getActor() {
        return actor;
    }

    public void setActor(JsonRpcActor actor) {
        this.actor = actor;
    }

    /**
     * Any JSON array counts as a batch, even one that is empty.
     */
    protected boolean isBatchedJsonRpc(Object request) throws StreamLineException {
        return (request != null && request instanceof List);
    }

    /**
     * "method" is checked before the response keys in process, so an object with both "method" and
     * "result" is handled as a request.
     */
    protected boolean isJsonRpcRequest(HashMap<String, Object> request) throws StreamLineException {
        return (request != null && request.containsKey("method"));
    }

    protected boolean isJsonRpcResponse(HashMap<String, Object> request) throws StreamLineException {
        return (request != null && (request.containsKey("result") || request.containsKey("error")));
    }

    protected JsonRpcResponse processSimpleRequest(JsonRpcRequest request, HashMap<String, String> clientData) {
        try {
            JsonRpcResponse response = actor.processQuery(request, clientData);
            //  a notification is run, but we should not return anything
            return request.isNotification() ? null : response;
        } catch (StreamLineException se) {
            //  log error and return an "Internal Error" message
            se.printStackTrace();
            if (request.isNotification())
                return null;
            // Unlike the listener's override, every failure is answered here with the
            // internal-error code, and the exception text is the payload.
            return JsonRpcResponse.createResponse(request, JsonRpcServices.ERROR_INTERNAL_ERROR.getCode(), JsonRpcServices.ERROR_INTERNAL_ERROR.getMessage(), se.getMessage());
        }
    }

    /**
     * Every batch element but a notification, which processSimpleRequest answers with null, gets
     * an entry.
     */
    protected List<JsonRpcResponse> processBatchRequest(List<JsonRpcRequest> requests, HashMap<String, String> clientData) throws StreamLineException {
        // Responses keep the batch order. A batch made only of notifications returns an empty
        // list, not null.
        LinkedList<JsonRpcResponse> responses = new LinkedList<JsonRpcResponse>();
        for (JsonRpcRequest request : requests) {
            JsonRpcResponse response = processSimpleRequest(request, clientData);
            if (response != null)
                responses.add(response);
        }
        return responses;
    }

    public Object process(String requestString) {
        return process(requestString, new HashMap<String, String>());
    }

    /**
     * clientData is passed unchanged to the actor for every request in the call.
     */
    public Object process(String requestString, HashMap<String, String> clientData) {
        try {
            Object requestObj = JsonServices.parseJSON(requestString);
            if (isBatchedJsonRpc(requestObj)) {
                List<JsonRpcRequest> requests = JsonRpcServices.getBatchJsonRpcRequests(requestString);
                logger.debug("Received batched JSON-RPC requests:" + requests);
                return processBatchRequest(requests, clientData);
            } else if (isJsonRpcRequest((HashMap) requestObj)) {
                JsonRpcRequest request = JsonRpcServices.getSimpleJsonRpcRequest(requestString);
                logger.debug("Received simple JSON-RPC request: " + request);
                return processSimpleRequest(request, clientData);
            } else if (isJsonRpcResponse((HashMap) requestObj)) {
                JsonRpcResponse response = JsonRpcServices.getSimpleJsonRpcResponse(requestString);
                actor.processResponse(response, clientData);
            }
            // A response message and an object matching neither shape both give null, so there is
            // nothing to send back.
            return null;
        } catch (JSONParseException e) {
            // The id is null because the request could not be read; the raw text is returned as
            // the payload.
            return JsonRpcResponse.createResponse(null, JsonRpcServices.ERROR_PARSE.getCode(), JsonRpcServices.ERROR_PARSE.getMessage(), requestString);
        } catch (StreamLineException e) {
            e.printStackTrace();
            // Errors raised while reading or checking the shape keep their own code and payload.
            return JsonRpcResponse.createResponse(null, e.getErrorCode(), e.getMessage(), e.getPayLoad());
        }
    }

}
