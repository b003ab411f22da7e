/*
 * Holds the JSON-RPC version string and a fixed set of error constants, and turns raw JSON text
 * into request and response objects, either single or in batches, through JsonServices.parseJSON.
 * Each of the four parsers catches any exception and rethrows it as a StreamLineException carrying
 * the code and message of ERROR_INVALID_REQUEST, so callers deal with one exception type for any
 * input that cannot be read.
 */
package com.syravio.streamline.json;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import java.util.List;

public class JsonRpcServices {

	/**
	 * JsonRpcResponse.createResponse(JsonRpcError) writes this as the jsonrpc member, matching the
	 * "2.0" default of JsonRpcResponse's own field.
	 */
	public static final String JSON_RPC_VERSION = "2.0";

	/**
	 * Codes -32700 to -32603 are the standard JSON-RPC 2.0 errors.
	 */
	public static final JsonRpcError ERROR_PARSE = new JsonRpcError(-32700, "Parse error", null);
	/**
	 * Every parser in this class reports its failures with this code and message, not with
	 * ERROR_PARSE.
	 */
	public static final JsonRpcError ERROR_INVALID_REQUEST = new JsonRpcError(-32600, "Invalid Request", null);
	public static final JsonRpcError ERROR_METHOD_NOT_FOUND = new JsonRpcError(-32601, "Method not found", null);
	public static final JsonRpcError ERROR_INVALID_PARAMS = new JsonRpcError(-32602, "Invalid params", null);
	public static final JsonRpcError ERROR_INTERNAL_ERROR = new JsonRpcError(-32603, "Internal error", null);
	/**
	 * Application errors use the -32000 to -32099 range that JSON-RPC 2.0 reserves for
	 * server-defined errors.
	 */
	public static final JsonRpcError ERROR_INVALID_CREDENTIALS = new JsonRpcError(-32000, "Invalid credentials", null);
	public static final JsonRpcError ERROR_INSUFFICIENT_CREDENTIALS = new JsonRpcError(-32001, "Insufficient credentials", null);
	public static final JsonRpcError ERROR_INVALID_REFERENCES = new JsonRpcError(-32002, "References are invalid", null);
	public static final JsonRpcError ERROR_INVALID_SESSION = new JsonRpcError(-32003, "Session is invalid", null);
	public static final JsonRpcError ERROR_MISSING_DATA = new JsonRpcError(-32004, "A data is missing", null);
	public static final JsonRpcError ERROR_BROKEN_EXTERNAL = new JsonRpcError(-32005, "An external service is broken", null);
	public static final JsonRpcError ERROR_ILLEGAL_INNER_STATE = new JsonRpcError(-32006, "Illegal Inner State", null);
	public static final JsonRpcError ERROR_SECURITY_VIOLATION = new JsonRpcError(-32007, "Security violation", null);
	public static final JsonRpcError ERROR_CONNECTION_BROKEN = new JsonRpcError(-32008, "Connection is broken.", null);
	
	/**
	 * Sits at the far end of the reserved server range, apart from the consecutive codes counting
	 * down from -32000.
	 */
	public static final JsonRpcError ERROR_SERVER_ERROR = new JsonRpcError(-32099, "Server error", null);

	/**
	 * Any parse failure, malformed JSON included, is rethrown with the Invalid Request code and
	 * message. The cause is only printed and is not carried in the exception.
	 */
	public static JsonRpcResponse getSimpleJsonRpcResponse(String content) throws StreamLineException {
		try {
			return JsonServices.parseJSON(content, JsonRpcResponse.class);
		} catch(Exception e) {
			e.printStackTrace();
			// Only the constant's code and message are copied; its data, null here, is not passed
			// on.
			throw new StreamLineException(ERROR_INVALID_REQUEST.getCode(), ERROR_INVALID_REQUEST.getMessage());
		}
	}

	public static JsonRpcRequest getSimpleJsonRpcRequest(String content) throws StreamLineException {
		try {
			return JsonServices.parseJSON(content, JsonRpcRequest.class);
		} catch(Exception e) {
			e.printStackTrace();
			throw new StreamLineException(ERROR_INVALID_REQUEST.getCode(), ERROR_INVALID_REQUEST.getMessage());
		}
	}

	/**
	 * Unlike the single-object parsers, the batch parsers drop the cause without printing it.
	 * Callers see only the Invalid Request code.
	 */
	public static List<JsonRpcResponse> getBatchJsonRpcResponse(String content) throws StreamLineException {
		try {
			// With the extra "[]" argument, parseJSON returns a List of JsonRpcResponse instead of
			// a single object.
			return JsonServices.parseJSON(content, "[]", JsonRpcResponse.class);
		} catch(Exception e) {
			throw new StreamLineException(ERROR_INVALID_REQUEST.getCode(), ERROR_INVALID_REQUEST.getMessage());
		}
	}

	public static List<JsonRpcRequest> getBatchJsonRpcRequests(String content) throws StreamLineException {
		try {
			return JsonServices.parseJSON(content, "[]", JsonRpcRequest.class);
		} catch(Exception e) {
			// The catch takes any Exception, so a runtime failure inside parsing also reaches the
			// caller as code -32600.
			throw new StreamLineException(ERROR_INVALID_REQUEST.getCode(), ERROR_INVALID_REQUEST.getMessage());
		}
	}
}
