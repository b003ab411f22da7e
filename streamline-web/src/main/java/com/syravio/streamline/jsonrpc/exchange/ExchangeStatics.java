/*
 * Holds the string constants for JSON-RPC transport method names: a prefix, a colon separator, and
 * call and poll postfixes.
 */
package com.syravio.streamline.jsonrpc.exchange;

public class ExchangeStatics {

  public static final String JSON_RPC_METHOD_PREFIX = "BrillienJsonRpcTransport";
  public static final String JSON_RPC_METHOD_SEPARATOR = ":";
  public static final String JSON_RPC_METHOD_CALL_POSTFIX = "call";
  public static final String JSON_RPC_METHOD_POLL_POSTFIX = "poll";

}
