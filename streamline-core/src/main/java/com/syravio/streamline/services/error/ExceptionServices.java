/*
 * Unwraps exception chains, one step to the direct cause or all the way to the deepest one,
 * returning the throwable itself when it has no cause.
 */
package com.syravio.streamline.services.error;

public class ExceptionServices {

    public static Throwable getCause(Throwable cause)
    {
        return
                cause == null ? null :
                cause.getCause() == null ? cause :
                cause.getCause();
    }

    public static Throwable getRootCause(Throwable cause)
    {
        return
                cause == null ? null :
                cause.getCause() == null ? cause :
                getRootCause(cause.getCause());
    }

}
