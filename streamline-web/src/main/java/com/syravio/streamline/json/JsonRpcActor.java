/*
 * Callback pair that JsonRpcProcessor dispatches parsed messages to: incoming requests go to
 * processQuery, incoming responses to processResponse, each with the caller's client data.
 */
package com.syravio.streamline.json;

import com.syravio.streamline.services.error.StreamLineException;

import java.util.HashMap;

public interface JsonRpcActor {

    JsonRpcResponse processQuery(JsonRpcRequest request, HashMap<String,String> clientData) throws StreamLineException;

    void processResponse(JsonRpcResponse response, HashMap<String,String> clientData);

}
