/*
 * Deploys ReflectionXmlRpcServlet twice: at /xml/calc over Calc, and at /sso/shop over Shop with
 * ssoRequired set to "true". Tests post hand-built XML-RPC method calls and match the response
 * text, checking a result, a fault, and that the leading session id parameter is dropped under
 * ssoRequired.
 */
package com.syravio.streamline.xmlrpc;

import static org.junit.Assert.assertTrue;

import com.syravio.streamline.Calc;
import com.syravio.streamline.Http;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.webserver.WebServer;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReflectionXmlRpcServletTest {

    public static class Shop {
        public String price(@P(name = "item") String item, @P(name = "qty") int qty) { return item + ":" + qty; }
    }

    @BeforeClass
    public static void start() throws Exception {
        Http.init(18084);
        WebServer.addHttpService("/xml", "xmlrpc", new ReflectionXmlRpcServlet(),
                Map.of("serviceClasses", Calc.class.getName()), "/calc");
        WebServer.addHttpService("/sso", "sso", new ReflectionXmlRpcServlet(),
                Map.of("serviceClasses", Shop.class.getName(), "ssoRequired", "true"), "/shop");
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        WebServer.stopServer();
    }

    /**
     * Wraps each int in an i4 value, so call("Calc.add", 2, 3) posts two params. Every call goes
     * to /xml/calc.
     */
    private static String call(String method, int... args) throws Exception {
        StringBuilder call = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>");
        for (int a : args)
            call.append("<param><value><i4>").append(a).append("</i4></value></param>");
        return Http.post("/xml/calc", call.append("</params></methodCall>").toString());
    }

    @Test
    public void answersMethodCallsWithTheResultOrAFault() throws Exception {
        String answer = call("Calc.add", 2, 3);
        // (?s) lets .* span line breaks, so a prolog or pretty printing around the response still
        // matches.
        assertTrue(answer, answer.matches("(?s).*<methodResponse><params><param><value><i4>5</i4></value></param></params></methodResponse>.*"));
        String fault = call("Calc.nope", 1);
        // An unknown method yields a fault with faultCode 500 and the invocation target message.
        assertTrue(fault, fault.contains("<fault>") && fault.contains("<name>faultCode</name><value><i4>500</i4>")
                && fault.contains("Invocation's target cannot be identified."));
    }

    @Test
    public void dropsTheSessionIdWhenSsoIsRequired() throws Exception {
        // The first param, "sess-1", is taken as the session id and dropped. The untyped values
        // are XML-RPC strings, so apple and 10 bind to item and qty, and the answer is apple:10.
        String answer = Http.post("/sso/shop", "<?xml version=\"1.0\"?><methodCall><methodName>Shop.price</methodName><params>"
                + "<param><value>sess-1</value></param><param><value>apple</value></param><param><value><i4>10</i4></value></param></params></methodCall>");
        assertTrue(answer, answer.contains("<value>apple:10</value>"));
    }
}
