/*
 * Runs one ReflectionRestServlet at /guarded over Calc with both an API key check and a session
 * check turned on, then calls add by GET to see which calls get through. The nested validators
 * read the value they accept from the same parameter map passed to addHttpService, so only the key
 * k1 and the session s1 pass. The server starts once for the class and stops after all its tests.
 */
package com.syravio.streamline;

import static com.syravio.streamline.Http.errorCode;
import static org.junit.Assert.assertEquals;

import com.syravio.streamline.apikey.ApiKeyValidator;
import com.syravio.streamline.rest.ReflectionRestServlet;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.sso.SessionValidator;
import com.syravio.streamline.webserver.WebServer;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommServletTest {

    /** Accepts the key named by the validKey init parameter of the servlet. */
    public static class KeyCheck implements ApiKeyValidator {
        private Object valid;
        public void init(Map<String, Object> parameters) { valid = parameters.get("validKey"); }
        /**
         * Matches only when the key equals the configured value exactly.
         */
        public boolean isValid(String apiKey) { return apiKey.equals(valid); }
    }

    public static class SessionCheck implements SessionValidator {
        private Object valid;
        public void init(Map<String, Object> config) { valid = config.get("validSession"); }
        public boolean isValid(String session) { return session.equals(valid); }
    }

    @BeforeClass
    public static void start() throws Exception {
        Http.init(18085);
        // The assertions below expect the session check to run, so they rely on "TRUE" in upper
        // case being read as on.
        WebServer.addHttpService("/guarded", "guarded", new ReflectionRestServlet(), Map.of(
                "serviceClasses", Calc.class.getName(),
                "apiKeyRequired", "true", "apiKeyValidator", KeyCheck.class.getName(), "validKey", "k1",
                "ssoRequired", "TRUE", "sessionValidator", SessionCheck.class.getName(), "validSession", "s1"), "/*");
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        WebServer.stopServer();
    }

    private static String get(String query) throws Exception {
        // Every call carries a=1&b=2, so a successful call returns the plain body "3" rather than
        // a JSON-RPC envelope.
        return Http.send("GET", Http.url("/guarded/Calc/add?a=1&b=2" + query), null).body();
    }

    @Test
    public void letsThroughOnlyCallsWithAValidApiKeyAndSession() throws Exception {
        // In order: no key, a wrong key with a good session, a good key with no session (which
        // gets its own message), a good key with a wrong session, and both good.
        assertEquals(-32000, errorCode(JsonServices.parseJSON(get(""))));
        assertEquals(-32000, errorCode(JsonServices.parseJSON(get("&api_key=wrong&sessionId=s1"))));
        Map noSession = JsonServices.parseJSON(get("&api_key=k1"));
        assertEquals("Valid session is required!", ((Map) noSession.get("error")).get("message"));
        assertEquals(-32000, errorCode(JsonServices.parseJSON(get("&api_key=k1&sessionId=s2"))));
        assertEquals("3", get("&api_key=k1&sessionId=s1"));
    }
}
