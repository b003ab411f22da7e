/*
 * Checked exception that can carry a numeric error code from the constants below and an arbitrary
 * payload alongside the usual message and cause. Constructors without a code leave errorCode at 0
 * and payLoad null, and the raise shortcuts return a new instance for the caller to throw.
 */
package com.syravio.streamline.services.error;

public class StreamLineException extends Exception {

    public static final int ERROR_PARSE = -32700;
    public static final int ERROR_INVALID_REQUEST = -32600;
    public static final int ERROR_METHOD_NOT_FOUND = -32601;
    public static final int ERROR_INVALID_PARAMS = -32602;
    public static final int ERROR_INTERNAL_ERROR = -32603;
    public static final int ERROR_INVALID_CREDENTIALS = -32000;
    public static final int ERROR_INSUFFICIENT_CREDENTIALS = -32001;
    public static final int ERROR_INVALID_REFERENCES = -32002;
    public static final int ERROR_INVALID_SESSION = -32003;
    public static final int ERROR_MISSING_DATA = -32004;
    public static final int ERROR_BROKEN_EXTERNAL = -32005;
    public static final int ERROR_ILLEGAL_INNER_STATE = -32006;
    public static final int ERROR_SECURITY_VIOLATION = -32007;
    public static final int ERROR_CONNECTION_BROKEN = -32008;
    public static final int ERROR_DATA_ERROR = -32009;
    public static final int ERROR_SERVER_DEMAND = -32010;
    public static final int ERROR_SERVER_ERROR = -32099;

    /**
     * Set only by the constructors that take a code; 0 means no code was given.
     */
    int errorCode;
    /**
     * Extra data for the handler, such as the unrecognised name from TypeServices.getJsonType;
     * null unless supplied.
     */
    Object payLoad;

    //----------------
    // Constructors
    //----------------

    public StreamLineException(int errorCode, String s)
    {
        this(errorCode, s, null);
    }

    public StreamLineException(int errorCode, String s, Object payLoad)
    {
        super(s);
        this.errorCode = errorCode;
        this.payLoad = payLoad;
    }

    public StreamLineException(String message)
    {
        super(message);
    }

    public StreamLineException(Throwable cause)
    {
        // Copies the cause's message so getMessage shows the underlying text rather than the
        // cause's toString; cause must not be null, since its message is read here.
        super(cause.getMessage(), cause);
    }

    public StreamLineException(String message, Throwable cause)
    {
        super(message, cause);
    }

    //----------------
    // Getters
    //----------------

    public int getErrorCode()
    {
        return errorCode;
    }

    public Object getPayLoad()
    {
        return payLoad;
    }

    //----------------
    // Shortcuts
    //----------------

    public static StreamLineException raise(String message)
    {
        // The raise shortcuts build and return the exception without throwing it, so callers write
        // throw StreamLineException.raise(...).
        return new StreamLineException(message);
    }

    public static StreamLineException raise(int errorCode, String message)
    {
        return new StreamLineException(errorCode, message);
    }

    public static StreamLineException raise(int errorCode, String message, Object payLoad)
    {
        return new StreamLineException(errorCode, message, payLoad);
    }
}
