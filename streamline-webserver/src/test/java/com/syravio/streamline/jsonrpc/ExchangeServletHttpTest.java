package com.syravio.streamline.jsonrpc;

import static org.junit.Assert.*;

import com.syravio.streamline.Http;
import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.structures.collections.InnerMap;
import com.syravio.streamline.web.HttpServices;
import com.syravio.streamline.webserver.WebServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both exchange servlets over HTTP, storing in the PostgreSQL database that .ci/postgres.sh
 * starts. Each run uses new recipients, so each run creates two new queue tables.
 */
public class ExchangeServletHttpTest {

    /**
     * Must agree with the IP_ADDRESS and PORT assigned in start; the servlet URLs are BASE plus
     * "new/x" or "old/x".
     */
    static final String BASE = "http://127.0.0.1:18100/";

    @BeforeClass
    public static void start() throws Exception {
        // These static fields are read by initServer, so they have to be assigned before it runs.
        WebServer.IP_ADDRESS = "127.0.0.1";
        WebServer.PORT = 18100;
        WebServer.initServer();
        // One map serves as the init parameters of both servlets, so both store into the same
        // database with the same expirationTime of 60000.
        Map<String, String> init = new InnerMap<String, String>("dataprovider_vendor", "PostgreSQL",
                "dataprovider_username", "streamline", "dataprovider_password", "streamline",
                "dataprovider_address", "127.0.0.1", "dataprovider_port", "5432",
                "dataprovider_database", "streamline", "expirationTime", "60000");
        // The newer servlet comes from the exchange subpackage and the older one from this
        // package. Both are mapped to /x, each under its own context.
        WebServer.addHttpService("/new", "newExchange", new com.syravio.streamline.jsonrpc.exchange.ExchangeServlet(), init, "/x");
        WebServer.addHttpService("/old", "oldExchange", new ExchangeServlet(), init, "/x");
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        WebServer.stopServer();
    }

    /**
     * The varargs are sent as a list, so the server receives positional params. An error reply
     * surfaces as a StreamLineException.
     */
    static Object rpc(String url, String method, Object... params) throws StreamLineException {
        return HttpServices.sendJsonRpcMessage(url, method, Arrays.asList(params));
    }

    /**
     * Returns the exception from a call that must fail. A normal answer makes fail throw an
     * AssertionError, which this catch does not take, so the final return null is there only for
     * the compiler.
     */
    static StreamLineException error(String url, String method, Object... params) {
        try {
            fail(method + " answered " + rpc(url, method, params));
        } catch (StreamLineException e) {
            return e;
        }
        return null;
    }

    /**
     * Compares both the numeric code and the message text with one of the predefined JsonRpcError
     * constants.
     */
    static void assertError(JsonRpcError expected, StreamLineException e) {
        assertEquals(expected.getCode(), e.getErrorCode());
        assertEquals(expected.getMessage(), e.getMessage());
    }

    /**
     * Each method name is built as prefix + separator + postfix. The call sends the message map
     * and a second positional param of 7 and expects "Done."; the poll takes the recipient and
     * returns the stored messages as a list.
     */
    static void exchange(String url, String recipient, String prefix, String separator, String call, String poll) throws Exception {
        Map<String, Object> first = new InnerMap<String, Object>("recipient", recipient, "text", "hello");
        assertEquals("Done.", rpc(url, prefix + separator + call, first, 7));
        assertEquals(Arrays.asList(first), rpc(url, prefix + separator + poll, recipient));
        // Proves that the first poll drained the recipient's queue.
        assertEquals(Collections.emptyList(), rpc(url, prefix + separator + poll, recipient));
        // a notification is stored too, only not answered
        assertEquals("", Http.send("POST", url, "{\"jsonrpc\":\"2.0\",\"method\":\"" + prefix + separator + call
                + "\",\"params\":[" + JsonServices.toJSON(first) + "]}").body());
        // The notification sent only the message map, without the 7, yet polling returns a message
        // equal to first.
        assertEquals(Arrays.asList(first), rpc(url, prefix + separator + poll, recipient));
        // An unknown prefix is rejected as an invalid request, while a known prefix with an
        // unknown postfix at the next line gives method not found.
        assertError(JsonRpcServices.ERROR_INVALID_REQUEST, error(url, "other" + separator + call, first));
        assertError(JsonRpcServices.ERROR_METHOD_NOT_FOUND, error(url, prefix + separator + "unknown", first));
    }

    /**
     * The newer servlet takes its method name parts from the exchange subpackage's
     * ExchangeStatics.
     */
    @Test
    public void exchangeServlet() throws Exception {
        // capitals and a double quote stay inside the quoted table name
        exchange(BASE + "new/x", "W11\"n" + System.currentTimeMillis(),
                com.syravio.streamline.jsonrpc.exchange.ExchangeStatics.JSON_RPC_METHOD_PREFIX,
                com.syravio.streamline.jsonrpc.exchange.ExchangeStatics.JSON_RPC_METHOD_SEPARATOR,
                com.syravio.streamline.jsonrpc.exchange.ExchangeStatics.JSON_RPC_METHOD_CALL_POSTFIX,
                com.syravio.streamline.jsonrpc.exchange.ExchangeStatics.JSON_RPC_METHOD_POLL_POSTFIX);
    }

    @Test
    public void olderExchangeServlet() throws Exception {
        // The older servlet uses this package's ExchangeStatics. Its recipient is all lower case
        // with an underscore, and the time suffix keeps it new on each run.
        exchange(BASE + "old/x", "w11_o" + System.currentTimeMillis(), ExchangeStatics.JSON_RPC_METHOD_PREFIX,
                ExchangeStatics.JSON_RPC_METHOD_SEPARATOR, ExchangeStatics.JSON_RPC_METHOD_CALL_POSTFIX,
                ExchangeStatics.JSON_RPC_METHOD_POLL_POSTFIX);
    }

    /**
     * -32099 lies in the JSON-RPC range reserved for implementation-defined server errors (-32000
     * to -32099).
     */
    @Test
    public void answersAStorageFailureWithTheServerErrorCode() throws Exception {
        // polling a recipient that never got a message reads a table that does not exist
        assertEquals(-32099, error(BASE + "new/x", com.syravio.streamline.jsonrpc.exchange.ExchangeStatics.JSON_RPC_METHOD_PREFIX
                + com.syravio.streamline.jsonrpc.exchange.ExchangeStatics.JSON_RPC_METHOD_SEPARATOR
                + com.syravio.streamline.jsonrpc.exchange.ExchangeStatics.JSON_RPC_METHOD_POLL_POSTFIX, "w11_none" + System.currentTimeMillis()).getErrorCode());
    }
}
