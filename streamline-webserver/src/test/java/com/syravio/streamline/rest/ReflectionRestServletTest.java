package com.syravio.streamline.rest;

import static com.syravio.streamline.Http.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syravio.streamline.Calc;
import com.syravio.streamline.Http;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.webserver.WebServer;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReflectionRestServletTest {

    public static class Geo {
        public int twice(@P(name = "x") int x) { return 2 * x; }
    }

    @BeforeClass
    public static void start() throws Exception {
        Http.init(18083);
        WebServer.addHttpService("/rest", "rest", new ReflectionRestServlet(),
                Map.of("serviceClasses", Calc.class.getName()), "/*");
        ReflectionRestServlet listed = new ReflectionRestServlet();
        listed.addServices(Geo.class);
        WebServer.addHttpService("/listed", "listed", listed, Map.of("serviceClasses", Calc.class.getName()), "/*");
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        WebServer.stopServer();
    }

    /**
     * Sends a GET without a body and keeps only the response text.
     */
    private static String get(String path) throws Exception {
        return Http.send("GET", Http.url(path), null).body();
    }

    @Test
    public void callsEntityMethodsByGetPostAndVersionedPath() throws Exception {
        // "3" is the plain JSON text of the int result, with no JSON-RPC envelope around it.
        assertEquals("3", get("/rest/Calc/add?a=1&b=2"));
        assertEquals("9", Http.post("/rest/Calc/add", "{\"a\":4,\"b\":5}"));
        // A version segment between the class and the method still reaches add: 10 + 20 = 30.
        assertEquals("30", get("/rest/Calc/v2/add?a=10&b=20"));
    }

    @Test
    public void answersFailuresWithAJsonRpcErrorObject() throws Exception {
        // The failing call yields an object with jsonrpc "2.0", an error with code 0 and no result
        // member.
        Map failed = JsonServices.parseJSON(get("/rest/Calc/fail?reason=boom"));
        assertFalse(failed.containsKey("result"));
        assertEquals("2.0", failed.get("jsonrpc"));
        assertEquals(0, errorCode(failed));
        Map unknown = (Map) ((Map) JsonServices.parseJSON(get("/rest/Calc/nope"))).get("error");
        assertEquals("Invocation's target cannot be identified.", unknown.get("message"));
        // A path with four segments is rejected as an invalid request (-32600).
        assertEquals(-32600, errorCode(JsonServices.parseJSON(get("/rest/a/b/c/d"))));
        // A truncated JSON body is reported here as -32603, not as the parse error -32700.
        assertEquals(-32603, errorCode(JsonServices.parseJSON(Http.post("/rest/Calc/add", "{\"a\":"))));
    }

    @Test
    public void keepsServicesAddedBeforeDeployment() throws Exception {
        // Geo from addServices answers alongside the Calc named in the init parameters: 2 * 4 = 8.
        assertEquals("8", get("/listed/Geo/twice?x=4"));
    }
}
