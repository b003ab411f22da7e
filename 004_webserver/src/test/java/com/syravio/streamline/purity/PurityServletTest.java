package com.syravio.streamline.purity;

import static org.junit.Assert.assertEquals;

import com.syravio.streamline.Http;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.webserver.WebServer;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PurityServletTest {

    public static class Pure extends PureServlet {
        protected Object call(String requestBody, HashMap<String, String> clientData) {
            return requestBody.isEmpty() ? null : Map.of("body", requestBody, "from", clientData.get("user_address"));
        }
    }

    public static class Purity extends PurityServlet {
        protected Object call(String request) {
            return request.isEmpty() ? null : List.of(request.length(), request);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Http.init(18086);
        WebServer.addHttpService("/raw", "pure", new Pure(), null, "/pure");
        WebServer.addHttpService("/raw", "purity", new Purity(), null, "/purity");
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        WebServer.stopServer();
    }

    @Test
    public void handsTheRawBodyToTheSubclassAndSendsItsAnswerAsJson() throws Exception {
        assertEquals(Map.of("body", "not json {", "from", "127.0.0.1"),
                JsonServices.parseJSON(Http.post("/raw/pure", "not json {")));
        HttpResponse<String> purity = Http.send("POST", Http.url("/raw/purity"), "a b");
        assertEquals("[3,\"a b\"]", purity.body());
        assertEquals("application/json;charset=UTF-8", purity.headers().firstValue("Content-Type").get().replace(" ", ""));
        assertEquals("", Http.post("/raw/pure", ""));
        assertEquals("", Http.post("/raw/purity", ""));
    }
}
