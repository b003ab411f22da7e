package com.syravio.streamline.example;

import com.syravio.streamline.jsonrpc.ReflectionJsonRpcServlet;
import com.syravio.streamline.rest.ReflectionRestServlet;
import com.syravio.streamline.webserver.WebServer;
import com.syravio.streamline.xmlrpc.ReflectionXmlRpcServlet;

import java.util.Map;

/**
 * Publishes Calculator on http://localhost:7777 three ways:
 * JSON-RPC at /jsonrpc, REST at /rest/Calculator/{method} and XML-RPC at /xmlrpc.
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        Map<String, String> services = Map.of("serviceClasses", Calculator.class.getName());
        WebServer.IP_ADDRESS = "127.0.0.1";
        WebServer.PORT = 7777;
        WebServer.initServer();
        WebServer.addHttpService("", "jsonrpc", new ReflectionJsonRpcServlet(), services, "/jsonrpc");
        // The REST servlet reads Entity/method from the path below its context.
        WebServer.addHttpService("/rest", "rest", new ReflectionRestServlet(), services, "/*");
        WebServer.addHttpService("", "xmlrpc", new ReflectionXmlRpcServlet(), services, "/xmlrpc");
        WebServer.startServer();
        Thread.currentThread().join();
    }
}
