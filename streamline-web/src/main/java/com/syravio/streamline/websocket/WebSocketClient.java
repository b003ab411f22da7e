package com.syravio.streamline.websocket;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.providers.grizzly.GrizzlyAsyncHttpProvider;
import com.ning.http.client.websocket.DefaultWebSocketListener;
import com.ning.http.client.websocket.WebSocket;
import com.ning.http.client.websocket.WebSocketUpgradeHandler;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.error.StreamLineException;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Client utility to make WebSocket call with or without SSL support.
 */
public class WebSocketClient extends DefaultWebSocketListener{



	/** The ws url. */
    protected String wsUrl;
    
    /** The ssl context. */
    protected SSLContext sslContext;
    
    /** The config. */
    protected AsyncHttpClientConfig config;
    
    /** The client. */
    protected AsyncHttpClient client;
    
    /** The handler. */
    protected WebSocketUpgradeHandler handler;
    
    /** The socket. */
    protected WebSocket socket;

    /** The keystore file. */
    protected String keystoreFile;
    
    /** The keystore password. */
    protected String keystorePassword;
    
    /** The keystore type. */
    protected String keystoreType;

    /** The truststore file. */
    protected String truststoreFile;
    
    /** The truststore password. */
    protected String truststorePassword;
    
    /** The truststore type. */
    protected String truststoreType;

    /**
     * <p>Constructor for WebSocketClient.</p>
     *
     * @param wsUrl a {@link java.lang.String} object.
     * @throws com.syravio.streamline.services.error.StreamLineException if any.
     */
    public WebSocketClient(String wsUrl) throws StreamLineException {
        this(wsUrl, null, null, null, null, null, null);
    }

    /**
     * <p>Constructor for WebSocketClient.</p>
     *
     * @param wsUrl a {@link java.lang.String} object.
     * @param keystoreFile a {@link java.lang.String} object.
     * @param keystorePassword a {@link java.lang.String} object.
     * @param keystoreType a {@link java.lang.String} object.
     * @throws com.syravio.streamline.services.error.StreamLineException if any.
     */
    public WebSocketClient(String wsUrl, String keystoreFile, String keystorePassword, String keystoreType) throws StreamLineException {
        this(wsUrl, keystoreFile, keystorePassword, keystoreType, null, null, null);
    }

    /**
     * <p>Constructor for WebSocketClient.</p>
     *
     * @param wsUrl a {@link java.lang.String} object.
     * @param keystoreFile a {@link java.lang.String} object.
     * @param keystorePassword a {@link java.lang.String} object.
     * @param keystoreType a {@link java.lang.String} object.
     * @param truststoreFile a {@link java.lang.String} object.
     * @param truststorePassword a {@link java.lang.String} object.
     * @param truststoreType a {@link java.lang.String} object.
     * @throws com.syravio.streamline.services.error.StreamLineException if any.
     */
    public WebSocketClient(String wsUrl, String keystoreFile, String keystorePassword, String keystoreType, String truststoreFile, String truststorePassword, String truststoreType) throws StreamLineException {
        this.wsUrl = wsUrl;

        this.keystoreFile = keystoreFile;
        this.keystorePassword = keystorePassword;
        this.keystoreType = keystoreType;

        this.truststoreFile = truststoreFile;
        this.truststorePassword = truststorePassword;
        this.truststoreType = truststoreType;

        // The keystore and truststore fields must be set before this call, because setupSSL reads
        // them.
        this.sslContext = setupSSL();

        // With no SSLContext, the builder's default settings are used.
        this.config = (sslContext == null) ? new AsyncHttpClientConfig.Builder().build() : new AsyncHttpClientConfig.Builder().setSSLContext(sslContext).build();

        this.client = new AsyncHttpClient(new GrizzlyAsyncHttpProvider(config), config);

        // This object is both the client and its own listener, so callbacks arrive on the
        // overridden DefaultWebSocketListener methods.
        this.handler = new WebSocketUpgradeHandler.Builder().addWebSocketListener(this).build();

        try {
            // Connects at construction time and blocks until the upgrade completes or fails.
            this.socket = client.prepareGet(this.wsUrl).execute(this.handler).get();
        } catch(Exception e) {
            // On failure the client is closed before rethrowing, so a failed constructor leaves no
            // open client. The error uses the JSON-RPC internal error code.
            client.close();
            throw new StreamLineException(StreamLineException.ERROR_INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Creates SSLContext using keystore and truststore if both are available.
     * Uses the default truststore if only keystore is available.
     * Creates SSLContext without client keys if only truststore is available.
     * Returns null when neither is available.
     *
     * @return a {@link javax.net.ssl.SSLContext} object.
     * @throws com.syravio.streamline.services.error.StreamLineException if any.
     */
    protected SSLContext setupSSL() throws StreamLineException {
        if(keystoreFile == null && truststoreFile == null) {
            return null;
        }

        try {
            KeyManagerFactory kmf = null;

            TrustManagerFactory tmf = null;

            // If a keystore file is given, its type and password must be non-null. Otherwise the
            // resulting exception is rethrown as StreamLineException.
            if(keystoreFile != null) {
                KeyStore ks = KeyStore.getInstance(keystoreType);

                ks.load(IOServices.getInputStream(keystoreFile), keystorePassword.toCharArray());

                // The "SunX509" algorithm must be offered by an installed security provider, or
                // getInstance throws.
                kmf = KeyManagerFactory.getInstance("SunX509");

                kmf.init(ks, keystorePassword.toCharArray());
            }

            if(truststoreFile != null) {
                KeyStore tks = KeyStore.getInstance(truststoreType);

                tks.load(IOServices.getInputStream(truststoreFile), truststorePassword.toCharArray());

                tmf = TrustManagerFactory.getInstance("SunX509");

                tmf.init(tks);
            }

            SecureRandom secureRandom = new SecureRandom();

            SSLContext sslContext = SSLContext.getInstance("TLS");

            // A null manager array makes SSLContext.init use the default key or trust managers.
            // That is why a keystore alone still validates servers against the default truststore.
            sslContext.init((kmf == null) ? null : kmf.getKeyManagers(), (tmf == null) ? null : tmf.getTrustManagers(), secureRandom);

            return sslContext;
        } catch(Exception e) {
            throw new StreamLineException(StreamLineException.ERROR_INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Get socket.
     *
     * @return a {@link com.ning.http.client.websocket.WebSocket} object.
     * @throws com.syravio.streamline.services.error.StreamLineException if any.
     */
    public WebSocket getSocket() throws StreamLineException {
        if(socket != null) {
            synchronized(this) {
                // The open check is done inside the lock, so concurrent callers that find the
                // socket closed reconnect only once. The same handler is reused, so this object
                // stays the listener.
                if(!socket.isOpen()) {
                    try {
                        socket = client.prepareGet(this.wsUrl).execute(this.handler).get();
                    } catch(Exception e) {
                        throw new StreamLineException(StreamLineException.ERROR_INTERNAL_ERROR, e.getMessage());
                    }
                }
            }
        }

        return socket;
    }

    /**
     * Closes the socket and the client with its threads; a closed client cannot connect again.
     */
    public void close() {
        if(socket != null) {
            socket.close();
        }
        client.close();
    }
}
