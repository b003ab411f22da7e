package com.syravio.streamline.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syravio.streamline.Calc;
import com.syravio.streamline.Http;
import com.syravio.streamline.jsonrpc.ReflectionJsonRpcServlet;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.webserver.WebServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpServicesTest {

    /**
     * Host and port must match the Http.init call in start.
     */
    private static final String RPC = "http://127.0.0.1:18090/web/rpc";

    /** Reports what HttpServices reads from the request; .../bytes sends the binary body back reversed. */
    public static class Echo extends HttpServlet {
        /**
         * Overriding service lets GET and POST both reach this code.
         */
        protected void service(HttpServletRequest req, HttpServletResponse resp) {
            try {
                // Requests to /bytes skip the JSON report and write raw bytes back, so download
                // sees exactly the reversed input.
                if (req.getRequestURI().endsWith("/bytes")) {
                    byte[] in = HttpServices.getRequestBinaryBody(req);
                    byte[] out = new byte[in.length];
                    for (int i = 0; i < in.length; i++)
                        out[i] = in[in.length - 1 - i];
                    resp.getOutputStream().write(out);
                    return;
                }
                Map<String, Object> seen = new HashMap<>();
                // params holds the first value of each name and all holds every value as a list.
                // For r=1&r=2 they give {r=1} and {r=[1, 2]}.
                seen.put("params", HttpServices.getRequestParameters(req));
                seen.put("all", HttpServices.getRequestParameterMap(req));
                seen.put("body", HttpServices.getRequestBody(req));
                // String.valueOf turns an absent header or content type into the text "null", not
                // a JSON null.
                seen.put("header", String.valueOf(req.getHeader("X-Test")));
                seen.put("type", String.valueOf(req.getContentType()));
                HttpServices.sendJSONMessage(req, resp, seen);
            } catch (Exception e) {
                // The checked exceptions from the helpers are wrapped because this service
                // override declares none.
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Http.init(18090);
        WebServer.addHttpService("/web", "rpc", new ReflectionJsonRpcServlet(),
                Map.of("serviceClasses", Calc.class.getName()), "/rpc");
        WebServer.addHttpService("/web", "echo", new Echo(), null, "/echo/*");
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        WebServer.stopServer();
    }

    @Test
    public void sendsJsonRpcCallsWithMapAndListParams() throws Exception {
        // A Map is sent as named params and a List as positional ones: 2 + 3 = 5 and 4 + 5 = 9.
        assertEquals(5, Http.number(HttpServices.sendJsonRpcMessage(RPC, "Calc.add", Map.<String, Object>of("a", 2, "b", 3))));
        assertEquals(9, Http.number(HttpServices.sendJsonRpcMessage(RPC, "add", List.<Object>of(4, 5))));
        try {
            HttpServices.sendJsonRpcMessage(RPC, "missing", List.of());
            fail("an error reply must be raised");
        } catch (StreamLineException e) {
            assertEquals(-32601, e.getErrorCode());
            // The error reply's payload is the unknown method name.
            assertEquals("missing", e.getPayLoad());
        }
    }

    @Test
    public void sendsPlainRequestsThatTheServletReads() throws Exception {
        // The map is sent as request headers and the string as the body, while x=1 travels in the
        // URL query.
        Map posted = JsonServices.parseJSON(HttpServices.sendMessage("http://127.0.0.1:18090/web/echo?x=1",
                Map.of("X-Test", "h1"), "raw body"));
        assertEquals("raw body", posted.get("body"));
        assertEquals("h1", posted.get("header"));
        assertEquals(Map.of("x", "1"), posted.get("params"));

        // The host, port and path form encodes the parameter map into the query, and the space in
        // "a b" comes back decoded.
        Map got = JsonServices.parseJSON(HttpServices.sendGetMessage("127.0.0.1", 18090, "/web/echo", Map.of("q", "a b")));
        assertEquals(Map.of("q", "a b"), got.get("params"));
        Map repeated = JsonServices.parseJSON(HttpServices.sendGetMessage("http://127.0.0.1:18090/web/echo?r=1&r=2"));
        // Only the first of the repeated values appears in params.
        assertEquals(Map.of("r", "1"), repeated.get("params"));
        assertEquals(Map.of("r", List.of("1", "2")), repeated.get("all"));

        // The map is serialized into a JSON body and sent with content type application/json.
        Map json = JsonServices.parseJSON(HttpServices.sendPostJsonMessage("http", "127.0.0.1", 18090, "/web/echo", Map.of("k", "v")));
        assertEquals("{\"k\":\"v\"}", json.get("body"));
        assertEquals("application/json", json.get("type"));

        // The 5000 bytes repeat a to z. Since they are all ASCII, reversing the UTF-8 string gives
        // the same bytes as reversing the array.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) ('a' + i % 26);
        byte[] reversed = new StringBuilder(new String(data, "UTF-8")).reverse().toString().getBytes("UTF-8");
        // download posts the string as the body and returns the response bytes.
        assertArrayEquals(reversed, HttpServices.download("http://127.0.0.1:18090/web/echo/bytes", new String(data, "UTF-8")));
    }

    @Test
    public void decodesQueryValuesInUtf8UnlessTheRequestNamesACharset() throws Exception {
        // With no charset named, the percent-encoded UTF-8 form of ü decodes back to ü.
        Map got = JsonServices.parseJSON(HttpServices.sendGetMessage("127.0.0.1", 18090, "/web/echo", Map.of("b", "ü")));
        assertEquals(Map.of("b", "ü"), got.get("params"));
        assertEquals(Map.of("b", List.of("ü")), got.get("all"));
        // %FC is ü as a single ISO-8859-1 byte. Decoding it to ü works only because the
        // Content-Type names that charset.
        Map latin = JsonServices.parseJSON(HttpServices.sendMessage("http://127.0.0.1:18090/web/echo?b=%FC",
                Map.of("Content-Type", "text/plain; charset=ISO-8859-1"), ""));
        assertEquals(Map.of("b", "ü"), latin.get("params"));
    }

    @Test
    public void keepsRepeatedValuesOfAParameter() throws Exception {
        Map got = JsonServices.parseJSON(HttpServices.sendGetMessage("http://127.0.0.1:18090/web/echo?tag=x&tag=y&tag=x"));
        // Repeated values keep their order and duplicates: x, y, x.
        assertEquals(Map.of("tag", List.of("x", "y", "x")), got.get("all"));
    }
}
