/*
 * Models a JSON-RPC reply that carries the protocol version, an error, a result and the id echoed
 * from the request, and offers factory methods that build it. The five-argument createResponse
 * does the work for every request-based overload: it copies the request id, sets the result if it
 * is non-null, and attaches an error only when the code is non-zero. The error and result getters
 * are marked so the svenson serializer omits them when null, so a success reply has no error
 * member and an error reply has no result member.
 */
package com.syravio.streamline.json;

import org.svenson.JSONProperty;

public class JsonRpcResponse<P, T> {
	private String jsonrpc = "2.0";
	private JsonRpcError error;
	private P result;
	private T id;
	
	public static <P> JsonRpcResponse createResponse(JsonRpcRequest request, P result) {
		// Passes code 0, so no error is attached, and a null result leaves result unset.
		return createResponse(request, result,  0, null, null);
	}
	
	public static JsonRpcResponse createResponse(JsonRpcError error) {
		// No request is involved, so id and result stay null, and jsonrpc takes the
		// JsonRpcServices constant rather than the field default.
		return new JsonRpcResponse(JsonRpcServices.JSON_RPC_VERSION, error, null, null);
	}

	public static JsonRpcResponse createResponse(JsonRpcRequest request, int code, String message) {
		return createResponse(request, null,  code, message, null);		
	}
	
	public static JsonRpcResponse createResponse(JsonRpcRequest request, int code, String message, Object data) {
		return createResponse(request, null,  code, message, data);
	}	

	public static <P> JsonRpcResponse createResponse(JsonRpcRequest request, P result, int code, String message, Object data) {
		JsonRpcResponse response = new JsonRpcResponse();
		if (request!=null)
			response.setId(request.getId());
		if (result!=null)
			response.setResult(result);
		// Zero means "no error", so a call with code 0 drops any message and data passed with it.
		if (code!=0)
			response.setError(new JsonRpcError(code, message, data));
		return response;
	}	

	public JsonRpcResponse() {
	}

	public JsonRpcResponse(String jsonrpc, JsonRpcError error, P result, T id) {
		this.jsonrpc = jsonrpc;
		this.error = error;
		this.result = result;
		this.id = id;
	}

	public String getJsonrpc() {
		return jsonrpc;
	}

	public void setJsonrpc(String jsonrpc) {
		this.jsonrpc = jsonrpc;
	}

	@JSONProperty(ignoreIfNull=true)
	public JsonRpcError getError() {
		return error;
	}

	public void setError(JsonRpcError error) {
		this.error = error;
	}

	@JSONProperty(ignoreIfNull=true)
	public P getResult() {
		return result;
	}

	public void setResult(P result) {
		this.result = result;
	}

	public T getId() {
		return id;
	}

	public void setId(T id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "JsonRpcResponse{" +
				"jsonrpc='" + jsonrpc + '\'' +
				", error=" + error +
				", result=" + result +
				", id=" + id +
				'}';
	}
}
