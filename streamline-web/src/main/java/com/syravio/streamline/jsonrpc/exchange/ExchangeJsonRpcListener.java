/*
 * Runs the same store-and-poll exchange as the listener in package jsonrpc, but reports failures
 * as JSON-RPC error responses instead of throwing, and has no session check. processQuery hands
 * the request to processSimpleRequest, which accepts only methods with the exchange prefix.
 * processJsonRpcTransportMessage picks call or poll by suffix. A call stores the request in its
 * recipient's queue, and a poll returns and deletes the queued messages within expirationTime.
 */
package com.syravio.streamline.jsonrpc.exchange;

import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.Invocation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ExchangeJsonRpcListener extends JsonRpcListener {

  protected ExchangeDataProvider dataProvider;

  /**
   * Passed unchanged to the provider as the age limit for polled messages.
   */
  protected long expirationTime;

  protected ExchangeJsonRpcListener(boolean ssoRequired, ExchangeDataProvider dataProvider, long expirationTime, Logger logger) {
    super(ssoRequired, logger);
    this.dataProvider = dataProvider;
    this.expirationTime = expirationTime;
  }

  protected boolean isJsonRpcTransportMessage(JsonRpcRequest request) {
    return request.getMethod().startsWith(ExchangeStatics.JSON_RPC_METHOD_PREFIX);
  }

  @SuppressWarnings("unchecked")
  protected JsonRpcResponse processJsonRpcTransportPoll(JsonRpcRequest request) throws StreamLineException {
    // The first parameter names the queue.
    String queuename = ((List) request.getParams()).get(0).toString();
    Map<Long, JsonRpcRequest> requests = dataProvider.getUndeliveredRequests(queuename, expirationTime);
    List<Map> result = new LinkedList<Map>();
    for (Long id : requests.keySet()) {
      JsonRpcRequest req = requests.get(id);
      // The first parameter of each stored request, the message map, goes back to the poller.
      result.add((Map) ((List) req.getParams()).get(0));
    }
    // Read messages are deleted so a later poll does not return them again; an empty result
    // deletes nothing.
    dataProvider.remove(queuename, requests.keySet());
    return JsonRpcResponse.createResponse(request, result);
  }

  @SuppressWarnings("unchecked")
  protected JsonRpcResponse processJsonRpcTransportCall(JsonRpcRequest request) throws StreamLineException {
    // The message map must carry "recipient"; if it is absent, toString throws
    // NullPointerException, which the catch below does not handle.
    Map<String, Object> m = (Map<String, Object>) ((List) request.getParams()).get(0);
    // The entire request is queued, and a poll later returns just its first parameter.
    dataProvider.store(m.get("recipient").toString(), request);
    return JsonRpcResponse.createResponse(request, "Done.");
  }

  protected JsonRpcResponse processJsonRpcTransportMessage(JsonRpcRequest request) {
    try {
      if (request.getMethod().endsWith(ExchangeStatics.JSON_RPC_METHOD_CALL_POSTFIX)) {
        return processJsonRpcTransportCall(request);
      } else if (request.getMethod().endsWith(ExchangeStatics.JSON_RPC_METHOD_POLL_POSTFIX)) {
        return processJsonRpcTransportPoll(request);
      }

      else {
        // The prefix matched but neither suffix did, so the response is method-not-found naming
        // the method.
        return JsonRpcResponse.createResponse(request, JsonRpcServices.ERROR_METHOD_NOT_FOUND.getCode(), JsonRpcServices.ERROR_METHOD_NOT_FOUND.getMessage(), request.getMethod());
      }

    } catch (StreamLineException se) {
      // Provider failures become a server-error response with the exception message as data, so
      // processQuery does not throw for them.
      se.printStackTrace();
      return JsonRpcResponse.createResponse(request, JsonRpcServices.ERROR_SERVER_ERROR.getCode(), JsonRpcServices.ERROR_SERVER_ERROR.getMessage(), se.getMessage());
    }
  }

  @Override
  public JsonRpcResponse processQuery(JsonRpcRequest request, HashMap<String, String> clientData) {
    return processSimpleRequest(request);
  }

  protected JsonRpcResponse processSimpleRequest(JsonRpcRequest request) {
    // a notification is run too; JsonRpcListener drops its reply
    if (!isJsonRpcTransportMessage(request)) {
      // Methods without the exchange prefix get an invalid-request response with no data.
      return JsonRpcResponse.createResponse(request, JsonRpcServices.ERROR_INVALID_REQUEST.getCode(), JsonRpcServices.ERROR_INVALID_REQUEST.getMessage(), null);
    } else {
      return processJsonRpcTransportMessage(request);
    }
  }

  /**
   * This hook and the ones below report no recognised method, no parameter data and no return
   * value; call returns null.
   */
  @Override
  public boolean isMethodReckognised(Invocation invocation) {
    return false;
  }

  public boolean hasMessageProcessorReturnValue(Invocation invocation) throws StreamLineException {
    return false;
  }

  @Override
  public List<String> getParameterNames(Invocation invocation) throws StreamLineException {
    return null;
  }

  @Override
  public List<Class> getParameterTypes(Invocation invocation) throws StreamLineException {
    return null;
  }

  @Override
  public Map<String, Class> getParameterMap(Invocation invocation) throws StreamLineException {
    return null;
  }

  @Override
  protected JsonRpcResponse call(JsonRpcRequest typisedRequest, HashMap<String, String> clientData) {
    return null;
  }

}
