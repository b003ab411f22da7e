/*
 * Declares a store for queued JSON-RPC requests, grouped by queue name. Requests are stored and
 * removed by numeric id, singly or in batches. Pending ones come back as an id-to-request map, and
 * open and close bracket the store's use.
 */
package com.syravio.streamline.jsonrpc.exchange;

import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.services.error.StreamLineException;

import java.util.Collection;
import java.util.Map;

public interface ExchangeDataProvider {

  public void open() throws StreamLineException;

  public void store(String queuename, JsonRpcRequest request) throws StreamLineException;

  public void remove(String queuename, Long id) throws StreamLineException;

  public void remove(String queuename, Collection<Long> ids) throws StreamLineException;

  public Map<Long, JsonRpcRequest> getUndeliveredRequests(String queuename, long expirationTime) throws StreamLineException;

  public void close() throws StreamLineException;

}
