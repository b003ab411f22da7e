package com.syravio.streamline.json;

/**
 * A JSON-RPC 2.0 error object: a numeric code, a short message and optional data.
 */
public class JsonRpcError {
	private int code;
	private String message;
	private Object data;

	public JsonRpcError() {
	}

	public JsonRpcError(int code, String message, Object data) {
		this.code = code;
		this.message = message;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Gives a response without an id that carries this error.
	 */
	public JsonRpcResponse wrapResponse() {
		return JsonRpcResponse.createResponse(this);
	}

	@Override
	public String toString() {
		return "JsonRpcError{" +
				"code=" + code +
				", message='" + message + '\'' +
				", data=" + data +
				'}';
	}
}
