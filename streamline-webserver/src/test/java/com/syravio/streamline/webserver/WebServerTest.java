/*
 * Runs the static WebServer with a temporary document root, a custom MIME type, a servlet under
 * several mappings and a raw Grizzly handler, then stops it and restarts it over HTTPS.
 * Configuration goes through static fields that initServer and startServer read, so each value is
 * assigned before the call that uses it. The restart test leaves SECURITY_ACTIVATED true, which
 * stop resets before shutting down.
 */
package com.syravio.streamline.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syravio.streamline.Http;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebServerTest {

    public static class GreetingServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // getPathInfo is null for an exact mapping, and getInitParameter is null when no init
            // parameters are given, so replies such as "hi null" and "null null" occur.
            resp.getWriter().write(getInitParameter("greeting") + " " + req.getPathInfo());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The temporary directory becomes DOC_ROOT before the server starts, so note.sln is served
        // from it.
        File root = Files.createTempDirectory("www").toFile();
        Files.writeString(new File(root, "note.sln").toPath(), "static text");
        WebServer.DOC_ROOT = root.getPath();
        // Registers a type for the sln extension, which the first test finds in Content-Type.
        WebServer.registerMimeTypes(Map.of("sln", "application/x-sln"));
        Http.init(18080);
        WebServer.addHttpService("/svc", "greeting", new GreetingServlet(), Map.of("greeting", "hello"), "/g/*");
        WebServer.addHttpService("/svc", "greeter", new GreetingServlet(), Map.of("greeting", "hi"), "/hello", "/hey/*");
        // No mapping is given, and the tests reach this servlet at /plain/plainsvc without init
        // parameters.
        WebServer.addHttpService("/plain", "plainsvc", new GreetingServlet());
        // A Grizzly handler served outside the servlet layer that writes back the request method.
        WebServer.addHttpHandler("/handled", new HttpHandler() {
            public void service(Request request, Response response) throws Exception {
                response.getWriter().write("handler " + request.getMethod());
            }
        });
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        // Reset so that a later start does not inherit HTTPS from
        // restartsOverHttpsAndBackToPlainHttp.
        WebServer.SECURITY_ACTIVATED = false;
        WebServer.stopServer();
    }

    @Test
    public void servesStaticFilesServletsAndHandlers() throws Exception {
        HttpResponse<String> file = Http.send("GET", Http.url("/note.sln"), null);
        assertEquals("static text", file.body());
        assertTrue(file.headers().firstValue("Content-Type").get().startsWith("application/x-sln"));
        // A file missing from the document root gets 404.
        assertEquals(404, Http.send("GET", Http.url("/missing.sln"), null).statusCode());
        assertEquals("hello /x", Http.send("GET", Http.url("/svc/g/x"), null).body());
        assertEquals("handler GET", Http.send("GET", Http.url("/handled"), null).body());
    }

    @Test
    public void servesAllMappingsGiven() throws Exception {
        assertEquals("hi null", Http.send("GET", Http.url("/svc/hello"), null).body());
        assertEquals("hi /there", Http.send("GET", Http.url("/svc/hey/there"), null).body());
    }

    @Test
    public void mapsABareServletNameUnderItsContext() throws Exception {
        assertEquals("null null", Http.send("GET", Http.url("/plain/plainsvc"), null).body());
    }

    @Test
    public void restartsOverHttpsAndBackToPlainHttp() throws Exception {
        WebServer.stopServer();
        // Once stopped, the connection fails with an IOException, which is the expected outcome.
        try {
            Http.send("GET", Http.url("/note.sln"), null);
            fail("server still answers after stopServer");
        } catch (IOException expected) {
        }
        // The TLS settings and the new port 18081 must be set before initServer, which builds the
        // secure listener.
        WebServer.SECURITY_ACTIVATED = true;
        WebServer.KEYSTORE_FILE = Http.keyStore();
        WebServer.KEYSTORE_PASSWORD = Http.PASS;
        WebServer.PORT = 18081;
        WebServer.initServer();
        WebServer.startServer();
        // The client forces HTTP/1.1 and uses the SSL context from Http.trusting() so it accepts
        // the server's certificate.
        HttpClient tls = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(Http.trusting()).build();
        assertEquals("static text", Http.send(tls, "GET", "https://127.0.0.1:18081/note.sln", null).body());

        // Switches back to plain HTTP on 18080 and checks that the static file is served again.
        Http.init(18080);
        WebServer.startServer();
        assertEquals("static text", Http.send("GET", Http.url("/note.sln"), null).body());
    }
}
