/*
 * String constants naming request-context keys (user data, address, host, port) and request
 * parameters (session id, API key, API version), plus a "?" version wildcard value.
 */
package com.syravio.streamline.services;

public class RequestStatics {
    public static final String USER_DATA="user_data";
    public static final String USER_ADDRESS="user_address";
    public static final String USER_HOST="user_host";
    public static final String USER_PORT="user_port" ;
    public static final String PARAMETER_SESSION="sessionId";
    public static final String PARAMETER_API_KEY = "api_key";
    public static final String PARAMETER_API_VERSION = "api_version";
    public static final String VERSION_WILDCARD = "?";
}
