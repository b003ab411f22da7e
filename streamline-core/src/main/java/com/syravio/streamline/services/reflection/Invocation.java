/*
 * Holds what one call carries in plain mutable fields with getters and setters, so a transport can
 * fill it step by step before passing it on. The constructors set only the API key, session and
 * method, and leave the entity, version, parameters and client data null until their setters run.
 * The setters store the maps they are given by reference, without copying or checking them, so a
 * caller that changes a map afterwards changes the invocation too.
 */
package com.syravio.streamline.services.reflection;

import java.util.Map;

/**
 * What one call carries: the caller's credentials, the targeted entity, version and method, the
 * named parameters and the data of the client that sent it.
 */
public class Invocation {

    protected String apiKey;
    protected String sessionId;
    protected String apiVersion;
    protected String entity;
    protected String method;
    /**
     * Maps each parameter name to its value; the values are stored as received, so an entry such
     * as "3" for an int parameter stays a string here.
     */
    protected Map<String, Object> parameters;
    protected Map<String, Object> clientData;

    public Invocation() {
    }

    /**
     * Delegates with a null API key, so getApiKey gives null until setApiKey is called.
     */
    public Invocation(String sessionId, String method) {
        this(null, sessionId, method);
    }

    /**
     * Entity, API version, parameters and client data are not set here and stay null.
     */
    public Invocation(String apiKey, String sessionId, String method) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.method = method;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getClientData() {
        return clientData;
    }

    public void setClientData(Map<String, Object> clientData) {
        this.clientData = clientData;
    }
}
