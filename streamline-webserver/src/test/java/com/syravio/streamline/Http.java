package com.syravio.streamline;

import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.webserver.WebServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Starts the static WebServer on a loopback port and sends plain HTTP calls to it. */
public class Http {
    public static final String PASS = "changeit";
    private static File keyStore;

    /**
     * WebServer's settings are static fields, so they must be set before initServer. Each test
     * class passes its own port (18085, 18087).
     */
    public static void init(int port) throws IOException {
        WebServer.IP_ADDRESS = "127.0.0.1";
        WebServer.PORT = port;
        WebServer.SECURITY_ACTIVATED = false;
        WebServer.initServer();
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + WebServer.PORT + path;
    }

    public static HttpResponse<String> send(HttpClient client, String method, String url, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        // A null body sends no body, as a GET needs, and the method string is passed as given, so
        // any verb can be sent.
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> send(String method, String url, String body) throws Exception {
        // A new client for each call, pinned to HTTP/1.1 so it does not attempt an upgrade to
        // HTTP/2.
        return send(HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build(), method, url, body);
    }

    public static String post(String path, String body) throws Exception {
        return send("POST", url(path), body).body();
    }

    /** Posts a JSON-RPC text and parses the JSON reply into maps and lists. */
    public static Map rpc(String path, String body) throws Exception {
        return JsonServices.parseJSON(post(path, body));
    }

    /**
     * Reads reply.error.code, so a reply without an error throws.
     */
    public static int errorCode(Map reply) {
        return ((Number) ((Map) reply.get("error")).get("code")).intValue();
    }

    public static int number(Object o) {
        return ((Number) o).intValue();
    }

    /** A PKCS12 store with one self-signed key for localhost / 127.0.0.1, made once by keytool. */
    public static synchronized String keyStore() throws Exception {
        // The file is made once and then reused, and the method is synchronized so that two
        // callers do not run keytool twice.
        if (keyStore == null) {
            File f = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", f.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
            if (p.waitFor() != 0)
                throw new IllegalStateException("keytool failed");
            keyStore = f;
        }
        return keyStore.getPath();
    }

    public static SSLContext trusting() throws Exception {
        // The same store is loaded as a trust store, so a client using this context accepts the
        // server's self-signed certificate. The null key managers mean the client presents no
        // certificate.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore())) {
            ks.load(in, PASS.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }
}
