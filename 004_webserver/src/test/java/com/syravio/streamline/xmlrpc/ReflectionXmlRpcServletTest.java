package com.syravio.streamline.xmlrpc;

import static org.junit.Assert.assertTrue;

import com.syravio.streamline.Calc;
import com.syravio.streamline.Http;
import com.syravio.streamline.webserver.WebServer;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReflectionXmlRpcServletTest {

    @BeforeClass
    public static void start() throws Exception {
        Http.init(18084);
        WebServer.addHttpService("/xml", "xmlrpc", new ReflectionXmlRpcServlet(),
                Map.of("serviceClasses", Calc.class.getName()), "/calc");
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        WebServer.stopServer();
    }

    private static String call(String method, int... args) throws Exception {
        StringBuilder call = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>");
        for (int a : args)
            call.append("<param><value><i4>").append(a).append("</i4></value></param>");
        return Http.post("/xml/calc", call.append("</params></methodCall>").toString());
    }

    @Test
    public void answersMethodCallsWithTheResultOrAFault() throws Exception {
        String answer = call("Calc.add", 2, 3);
        assertTrue(answer, answer.matches("(?s).*<methodResponse><params><param><value><i4>5</i4></value></param></params></methodResponse>.*"));
        String fault = call("Calc.nope", 1);
        assertTrue(fault, fault.contains("<fault>") && fault.contains("<name>faultCode</name><value><i4>500</i4>")
                && fault.contains("Invocation's target cannot be identified."));
    }
}
