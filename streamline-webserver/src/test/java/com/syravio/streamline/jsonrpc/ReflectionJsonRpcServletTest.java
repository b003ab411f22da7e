/*
 * Deploys ReflectionJsonRpcServlet four ways under /rpc: with classes named in the serviceClasses
 * init parameter, as the instance from getServletInstance with no init parameters, and as two
 * instances given Geo through addServices before deployment. Tests post raw JSON-RPC texts through
 * the Http helper and check results, ids, empty bodies for notifications and the standard error
 * codes. Counter.total is static and shared, so the sum checked in
 * runsNotificationsWithoutAnsweringThem holds only while no other test calls bump.
 */
package com.syravio.streamline.jsonrpc;

import static com.syravio.streamline.Http.errorCode;
import static com.syravio.streamline.Http.number;
import static com.syravio.streamline.Http.rpc;
import static org.junit.Assert.assertEquals;

import com.syravio.streamline.Calc;
import com.syravio.streamline.Http;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.webserver.WebServer;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReflectionJsonRpcServletTest {

    /**
     * offset depends on the base given to the constructor, so it yields base + n only for a
     * registered instance. bump is static and adds to the shared total.
     */
    public static class Counter {
        private final int base;
        public Counter(int base) { this.base = base; }
        public int offset(@P(name = "n") int n) { return base + n; }
        /**
         * volatile makes the bumps written on server threads visible to the test thread that reads
         * total.
         */
        static volatile int total;
        public static void bump(@P(name = "by") int by) { total += by; }
    }

    public static class Geo {
        public int twice(@P(name = "x") int x) { return 2 * x; }
    }

    /**
     * Both instances are configured in start before they are deployed. Only listed also receives a
     * serviceClasses init parameter.
     */
    static final ReflectionJsonRpcServlet listed = new ReflectionJsonRpcServlet(), unlisted = new ReflectionJsonRpcServlet();

    @BeforeClass
    public static void start() throws Exception {
        Http.init(18082);
        // serviceClasses holds fully qualified class names joined by ";".
        WebServer.addHttpService("/rpc", "calc", new ReflectionJsonRpcServlet(),
                Map.of("serviceClasses", Calc.class.getName() + ";" + Counter.class.getName()), "/calc");
        // The same instance is fetched again through getServletInstance in
        // answersWithSingletonsAddedAfterDeployment, which adds a Counter to it while it is
        // running.
        WebServer.addHttpService("/rpc", "single", ReflectionJsonRpcServlet.getServletInstance(), null, "/single");
        listed.addServices(Geo.class);
        unlisted.addServices(Geo.class);
        WebServer.addHttpService("/rpc", "listed", listed, Map.of("serviceClasses", Calc.class.getName()), "/listed");
        WebServer.addHttpService("/rpc", "unlisted", unlisted, null, "/unlisted");
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        WebServer.stopServer();
    }

    @Test
    public void answersCallsOfTheConfiguredServiceClasses() throws Exception {
        // Named params bind to the @P names a and b. The method is qualified by its simple class
        // name, and the string id "1" is echoed back unchanged.
        Map named = rpc("/rpc/calc", "{\"jsonrpc\":\"2.0\",\"method\":\"Calc.add\",\"params\":{\"a\":2,\"b\":3},\"id\":\"1\"}");
        assertEquals(5, number(named.get("result")));
        assertEquals("1", named.get("id"));
        // The unqualified name "add" also resolves, here with positional params: 4 + 5 = 9.
        assertEquals(9, number(rpc("/rpc/calc", "{\"jsonrpc\":\"2.0\",\"method\":\"add\",\"params\":[4,5],\"id\":\"2\"}").get("result")));
        // Without an id the request is a notification, so the body is empty.
        assertEquals("", Http.post("/rpc/calc", "{\"jsonrpc\":\"2.0\",\"method\":\"add\",\"params\":[4,5]}"));
        assertEquals(-32601, errorCode(rpc("/rpc/calc", "{\"jsonrpc\":\"2.0\",\"method\":\"nope\",\"params\":[],\"id\":\"3\"}")));
        // Truncated JSON gives the JSON-RPC parse error -32700.
        assertEquals(-32700, errorCode(rpc("/rpc/calc", "{\"method\":")));
        // A GET without a body is answered with -32603, the internal error code.
        assertEquals(-32603, errorCode(JsonServices.parseJSON(Http.send("GET", Http.url("/rpc/calc"), null).body())));
    }

    @Test
    public void answersWithSingletonsAddedAfterDeployment() throws Exception {
        // The same text is sent twice: before the singleton is added it gets method not found, and
        // after it is added it gets 100 + 1 = 101.
        String call = "{\"jsonrpc\":\"2.0\",\"method\":\"offset\",\"params\":{\"n\":1},\"id\":\"7\"}";
        assertEquals(-32601, errorCode(rpc("/rpc/single", call)));
        ReflectionJsonRpcServlet.getServletInstance().addServiceSingletons(new Counter(100));
        assertEquals(101, number(rpc("/rpc/single", call).get("result")));
    }

    @Test
    public void runsNotificationsWithoutAnsweringThem() throws Exception {
        // Named, positional and batched notifications all run. The batch answers only its call
        // with id "b", so the array has one element, and total becomes 5 + 7 + 3 = 15.
        assertEquals("", Http.post("/rpc/calc", "{\"jsonrpc\":\"2.0\",\"method\":\"Counter.bump\",\"params\":{\"by\":5}}"));
        assertEquals("", Http.post("/rpc/calc", "{\"jsonrpc\":\"2.0\",\"method\":\"Counter.bump\",\"params\":[7]}"));
        List batch = JsonServices.parseJSON(Http.post("/rpc/calc", "[{\"jsonrpc\":\"2.0\",\"method\":\"Counter.bump\",\"params\":[3]},"
                + "{\"jsonrpc\":\"2.0\",\"method\":\"add\",\"params\":[1,2],\"id\":\"b\"}]"));
        assertEquals(1, batch.size());
        assertEquals("b", ((Map) batch.get(0)).get("id"));
        assertEquals(15, Counter.total);
    }

    @Test
    public void keepsServicesAddedBeforeDeployment() throws Exception {
        // Geo added through addServices stays callable both when serviceClasses is also given
        // (listed) and when a singleton is added later (unlisted). Each answers 2 * 4 = 8.
        String call = "{\"jsonrpc\":\"2.0\",\"method\":\"Geo.twice\",\"params\":[4],\"id\":\"8\"}";
        assertEquals(8, number(rpc("/rpc/listed", call).get("result")));
        unlisted.addServiceSingletons(new Counter(0));
        assertEquals(8, number(rpc("/rpc/unlisted", call).get("result")));
    }
}
