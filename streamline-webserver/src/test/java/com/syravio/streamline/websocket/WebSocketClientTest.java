/*
 * Registers an echo WebSocket application once and connects WebSocketClient subclasses to it over
 * plain ws and over wss with client authentication. Each test restarts the static server on its
 * own port with websockets activated. Replies arrive on the client's thread, so Client puts them
 * in a blocking queue that the test polls with a timeout. stop unregisters the application and
 * resets the TLS statics so later test classes start on plain HTTP.
 */
package com.syravio.streamline.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syravio.streamline.Http;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.webserver.WebServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketClientTest {

    public static class Echo extends WebSocketApplication {
        public boolean isApplicationRequest(HttpRequestPacket request) {
            // Only upgrade requests for /echo go to this application.
            return request.getRequestURI().equals("/echo");
        }

        public void onMessage(WebSocket socket, String text) {
            socket.send("echo " + text);
        }
    }

    public static class Client extends WebSocketClient {
        /**
         * A thread-safe queue, because onMessage runs on the client's I/O thread while the test
         * thread polls.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Client(String url, String... stores) throws StreamLineException {
            // With no store argument the key and trust store paths are null. With one, the same
            // PKCS12 file and password serve as both key store and trust store.
            super(url, stores.length > 0 ? stores[0] : null, Http.PASS, "PKCS12", stores.length > 0 ? stores[0] : null, Http.PASS, "PKCS12");
        }

        public void onMessage(String message) {
            received.add(message);
        }
    }

    private static final Echo echo = new Echo();

    @BeforeClass
    public static void register() {
        // Registered once for the whole class; each test's start then runs activateWebsockets on
        // the freshly initialized server.
        WebServer.addWebSocketApplication("echo", echo);
    }

    @AfterClass
    public static void stop() {
        // The engine is global, so the application is removed so that it does not outlive this
        // class.
        WebSocketEngine.getEngine().unregister(echo);
        WebServer.SECURITY_ACTIVATED = false;
        WebServer.TRUSTSTORE_FILE = null;
        WebServer.NEED_CLIENT_AUTHENTICATE = false;
        WebServer.stopServer();
    }

    private static void start(int port, boolean tls) throws Exception {
        WebServer.IP_ADDRESS = "127.0.0.1";
        WebServer.PORT = port;
        WebServer.SECURITY_ACTIVATED = tls;
        // The same keystore doubles as the trust store. Client authentication is demanded only
        // when TLS is on.
        WebServer.KEYSTORE_FILE = WebServer.TRUSTSTORE_FILE = Http.keyStore();
        WebServer.KEYSTORE_PASSWORD = WebServer.TRUSTSTORE_PASSWORD = Http.PASS;
        WebServer.NEED_CLIENT_AUTHENTICATE = tls;
        WebServer.initServer();
        // Must run after initServer and before startServer.
        WebServer.activateWebsockets();
        WebServer.startServer();
    }

    private static void exchange(Client client) throws Exception {
        client.getSocket().sendTextMessage("one");
        client.getSocket().sendTextMessage("two");
        // Replies are expected in send order. poll returns null after 10 seconds, which fails the
        // comparison.
        assertEquals("echo one", client.received.poll(10, TimeUnit.SECONDS));
        assertEquals("echo two", client.received.poll(10, TimeUnit.SECONDS));
        client.close();
        // The underlying client field must report closed after close.
        assertTrue(client.client.isClosed());
    }

    @Test
    public void exchangesMessagesOverPlainWebSockets() throws Exception {
        start(18088, false);
        exchange(new Client("ws://127.0.0.1:18088/echo"));
    }

    @Test
    public void exchangesMessagesOverTlsWithKeyAndTrustStores() throws Exception {
        start(18089, true);
        // The client is given the server's keystore, so it can present a certificate and trust the
        // server's.
        exchange(new Client("wss://127.0.0.1:18089/echo", Http.keyStore()));
    }
}
