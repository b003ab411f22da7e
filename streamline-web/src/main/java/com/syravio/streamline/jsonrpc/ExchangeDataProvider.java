/*
 * Declares a store for JSON-RPC requests grouped by queue name, with Long message ids;
 * implementations are opened, used to store, remove and fetch undelivered requests, then closed.
 */
package com.syravio.streamline.jsonrpc;

import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.services.error.StreamLineException;

import java.util.Collection;
import java.util.Map;

public interface ExchangeDataProvider {
	
	public void open()throws StreamLineException;
	public void store(String queuename, JsonRpcRequest message)throws StreamLineException;
	public void remove(String queuename, Long messageId)throws StreamLineException;
	public void remove(String queuename, Collection<Long> messageIds)throws StreamLineException;
	/**
	 * The map keys are message ids, the same Long values the remove methods accept.
	 */
	public Map<Long, JsonRpcRequest> getUndeliveredRequests(String queuename, long expiration)throws StreamLineException;
	public void close()throws StreamLineException;
	
}
