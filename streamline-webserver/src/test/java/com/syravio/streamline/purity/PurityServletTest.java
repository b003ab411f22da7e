/*
 * Exercises two servlet bases that hand the raw request body to a subclass's call method and send
 * the returned object back as JSON. PureServlet also passes the client data, while PurityServlet
 * passes only the body. Port and PortRpc read the client port from the client data, once through a
 * plain PureServlet and once through a JSON-RPC dispatcher, to check that it arrives as a String.
 * In both Pure and Purity an empty body makes call return null, and the test expects an empty
 * response for that.
 */
package com.syravio.streamline.purity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syravio.streamline.Http;
import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.jsonrpc.JsonRpcDispatcherServlet;
import com.syravio.streamline.jsonrpc.ReflectionJsonRpcListener;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.webserver.WebServer;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PurityServletTest {

    public static class Pure extends PureServlet {
        protected Object call(String requestBody, HashMap<String, String> clientData) {
            // Returning null for an empty body lets
            // handsTheRawBodyToTheSubclassAndSendsItsAnswerAsJson check the empty reply. Otherwise
            // the answer echoes the body and the client data entry user_address.
            return requestBody.isEmpty() ? null : Map.of("body", requestBody, "from", clientData.get("user_address"));
        }
    }

    public static class Purity extends PurityServlet {
        protected Object call(String request) {
            // Answers the body length and the body, so "a b" gives [3,"a b"].
            return request.isEmpty() ? null : List.of(request.length(), request);
        }
    }

    /** Answers with the client port, read as the String its client data declares. */
    public static class Port extends PureServlet {
        protected Object call(String requestBody, HashMap<String, String> clientData) {
            // The test expects this value to be serialized as a JSON string of digits, such as
            // "\"50312\"", not as a number.
            String port = clientData.get("user_port");
            return port;
        }
    }

    public static class PortRpc extends JsonRpcDispatcherServlet {
        protected JsonRpcListener getJsonRpcListener() throws ServletException {
            try {
                // Overrides processQuery, so any method name, including "port", is answered with
                // the port string. The constructor's checked StreamLineException is wrapped
                // because getJsonRpcListener may only throw ServletException.
                return new ReflectionJsonRpcListener(false, logger, new HashMap<>()) {
                    public JsonRpcResponse processQuery(JsonRpcRequest request, HashMap<String, String> clientData) {
                        String port = clientData.get("user_port");
                        return JsonRpcResponse.createResponse(request, port);
                    }
                };
            } catch (StreamLineException e) {
                throw new ServletException(e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Http.init(18086);
        WebServer.addHttpService("/raw", "pure", new Pure(), null, "/pure");
        WebServer.addHttpService("/raw", "purity", new Purity(), null, "/purity");
        WebServer.addHttpService("/raw", "port", new Port(), null, "/port");
        WebServer.addHttpService("/raw", "portrpc", new PortRpc(), null, "/portrpc");
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        WebServer.stopServer();
    }

    @Test
    public void handsTheRawBodyToTheSubclassAndSendsItsAnswerAsJson() throws Exception {
        // "not json {" shows that the body reaches call unparsed. The client connects locally, so
        // user_address is 127.0.0.1.
        assertEquals(Map.of("body", "not json {", "from", "127.0.0.1"),
                JsonServices.parseJSON(Http.post("/raw/pure", "not json {")));
        HttpResponse<String> purity = Http.send("POST", Http.url("/raw/purity"), "a b");
        assertEquals("[3,\"a b\"]", purity.body());
        // Spaces are removed so that both "application/json;charset=UTF-8" and "application/json;
        // charset=UTF-8" match.
        assertEquals("application/json;charset=UTF-8", purity.headers().firstValue("Content-Type").get().replace(" ", ""));
        // A null answer from call yields an empty body for both servlet kinds.
        assertEquals("", Http.post("/raw/pure", ""));
        assertEquals("", Http.post("/raw/purity", ""));
    }

    @Test
    public void handsTheClientPortOnAsText() throws Exception {
        // The quotes in the pattern require a JSON string of digits.
        assertTrue(Http.post("/raw/port", "").matches("\"\\d+\""));
        Map rpc = Http.rpc("/raw/portrpc", "{\"jsonrpc\":\"2.0\",\"method\":\"port\",\"params\":[],\"id\":\"1\"}");
        // The JSON-RPC result is also the port text, so only digits are checked after
        // String.valueOf.
        assertTrue(String.valueOf(rpc.get("result")).matches("\\d+"));
    }
}
