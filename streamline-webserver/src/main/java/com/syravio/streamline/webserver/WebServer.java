/*
 * Builds, configures, starts and stops one process-wide Grizzly HTTP server held in static fields,
 * with every setting taken from public static fields that callers change beforehand. initServer
 * must run first: it creates the server and its configuration, which the servlet, handler and
 * add-on methods then extend. startServer starts listening, and stopServer shuts the server down
 * and clears it so a later initServer builds a new one. MIME types and WebSocket applications go
 * to Grizzly's global registries rather than to this server.
 */
package com.syravio.streamline.webserver;

import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.web.HttpServices;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.Servlet;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.comet.CometAddOn;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.HttpServerFilter;
import org.glassfish.grizzly.http.server.HttpServerProbe;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.http.server.StaticHttpHandler;
import org.glassfish.grizzly.http.server.util.MimeType;
import org.glassfish.grizzly.servlet.ServletRegistration;
import org.glassfish.grizzly.servlet.WebappContext;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer {

	/**
	 * Public and non-final, so callers may replace it; log() skips messages when it is set to
	 * null.
	 */
	public static Logger logger = LoggerFactory.getLogger(WebServer.class);
	private static void log(String message){
		if(logger!=null){
			logger.info(message);	
		}
	}

	public static String HOST = "localhost";
	public static String IP_ADDRESS = null; //Bind All
	public static int PORT = 7777;
	public static String SERVER_NAME = "BrillienWebServer";
	public static String DOC_ROOT = "res/www";
	/**
	 * Read only inside initServer, so changing this or any setting below afterwards has no effect
	 * until initServer runs again.
	 */
	public static boolean FILE_CACHING = false;
	
	//Security Settings KeyStore
	public static boolean SECURITY_ACTIVATED = false;
	/**
	 * The keystore and truststore settings are used only when SECURITY_ACTIVATED is true, and each
	 * file path is resolved against the working directory through File.getAbsolutePath.
	 */
	public static String KEYSTORE_FILE = "brillien.pkcs12";
	public static String KEYSTORE_PASSWORD = "Brillien";
	public static String KEYSTORE_TYPE = "PKCS12";
	
	//Security Settings TrustStore
	public static String TRUSTSTORE_FILE = null;
	public static String TRUSTSTORE_PASSWORD = null;
	public static String TRUSTSTORE_TYPE = "PKCS12";
	public static boolean NEED_CLIENT_AUTHENTICATE = false;

	/**
	 * Both stay null until initServer; config keeps its last value after stopServer clears server.
	 */
	public static HttpServer server;
	public static ServerConfiguration config;

	/**
	 * Replaces any existing server after stopping it but does not start the new one; startServer
	 * does that.
	 */
	public static void initServer() throws IOException{

		if (server != null){
			stopServer();
		}

		// A null IP_ADDRESS selects the createSimpleServer overload without an address, while any
		// other value binds only that address.
		log("Starting web server... with root folder:" + DOC_ROOT);
		//Creating HTTP Server

			server = IP_ADDRESS==null?HttpServer.createSimpleServer(DOC_ROOT, PORT):HttpServer.createSimpleServer(DOC_ROOT,IP_ADDRESS,PORT);

			
			
			config = server.getServerConfiguration();
			config.setName(HOST);

			config.setHttpServerName(SERVER_NAME);

			//Setting Resource Stream HTTP Server
			for (HttpHandler handler : config.getHttpHandlers().keySet()){
				// The exact class is compared, so subclasses of StaticHttpHandler keep their own
				// caching setting.
				if(handler.getClass().equals(StaticHttpHandler.class)) {
					((StaticHttpHandler)handler).setFileCacheEnabled(FILE_CACHING);
				}
			}
			
			// "grizzly" is the name createSimpleServer gives its single listener, and every later
			// getListener call here depends on it.
			server.getListener("grizzly").setUriEncoding(HttpServices.HTTP_URI_CHARSET);
			// Grizzly decodes the query in the request's charset, ISO-8859-1 when none is named; a
			// request with no content type, so no charset, gets the charset HttpServices encodes in.
			config.getMonitoringConfig().getWebServerConfig().addProbes(new HttpServerProbe.Adapter() {
				public void onRequestReceiveEvent(HttpServerFilter filter, Connection connection, Request request) {
					if (request.getContentType()==null)
						request.getRequest().setCharacterEncoding(HttpServices.HTTP_URI_CHARSET);
				}
			});
			
			//SECURITY KeyStore/TrustStore
			if(SECURITY_ACTIVATED){
				SSLContextConfigurator sslContextConfig = new SSLContextConfigurator();
				// A null KEYSTORE_FILE or TRUSTSTORE_FILE leaves that store unset on the
				// configurator.
				if(KEYSTORE_FILE!=null){
					String file = new File(KEYSTORE_FILE).getAbsolutePath();
					sslContextConfig.setKeyStorePass(KEYSTORE_PASSWORD);
					sslContextConfig.setKeyStoreType(KEYSTORE_TYPE);
					sslContextConfig.setKeyStoreFile(file);				
				}
				if(TRUSTSTORE_FILE!=null){
					String file = new File(TRUSTSTORE_FILE).getAbsolutePath();
					sslContextConfig.setTrustStorePass(TRUSTSTORE_PASSWORD);
					sslContextConfig.setTrustStoreType(TRUSTSTORE_TYPE);
					sslContextConfig.setTrustStoreFile(file);
				}
				server.getListener("grizzly").setSecure(true);
				// Arguments are clientMode false, needClientAuth from NEED_CLIENT_AUTHENTICATE,
				// and wantClientAuth false.
				server.getListener("grizzly").setSSLEngineConfig(new SSLEngineConfigurator(sslContextConfig, false, NEED_CLIENT_AUTHENTICATE,false));				
			}
	}

	/**
	 * Does nothing when initServer has not run or stopServer has cleared the server.
	 */
	public static void startServer() throws IOException{
		if (server != null){
			server.start();
		}
	}

	/**
	 * MimeType is a static registry, so these entries apply to every Grizzly server in the
	 * process.
	 */
	public static void registerMimeTypes(Map<String, String> mimeTypes){
		for (String extension : mimeTypes.keySet()){
			MimeType.add(extension, mimeTypes.get(extension));
		}
	}

	public static void addHttpService(String context, String servletName, Servlet servlet) {
		addHttpService(context, servletName, servlet, null);
	}
	
	public static void addHttpService(String context, String servletName, Servlet servlet, Map<String,String> map, String...mappings) {
		// Grizzly keeps one mapping for each handler, so each mapping gets a handler of its own for
		// the same servlet and init parameters.
		if (mappings.length>1){
			// Each recursive call passes exactly one mapping, so it falls through to the
			// single-handler path below.
			for (String mapping : mappings)
				addHttpService(context, servletName, servlet, map, mapping);
			return;
		}
		log("Servlet added with context:" + context + "  servletName:" + servletName + "  mappings:" + new InnerList(mappings) + " with instance:" + servlet);
		// Each call creates its own WebappContext named after the servlet, even for repeated
		// mappings of one servlet.
		WebappContext ctx = new WebappContext(servletName, context);
		ServletRegistration reg = ctx.addServlet(servletName, servlet);

		if(map!=null) {
			for(String key : map.keySet()) {
				reg.setInitParameter(key, map.get(key));
			}
		}
		
		if (mappings.length>0){
			reg.addMapping(mappings);
		} else {
			// With no mappings given, the servlet answers at /servletName under the context.
			reg.addMapping("/" + servletName);
		}
		
		// Needs initServer to have run, since server is otherwise null.
		ctx.deploy(server);
	}

	public static void addHttpHandler(String context,HttpHandler httpHandler){
		// Fails with a NullPointerException if initServer has not yet set config.
		config.addHttpHandler(httpHandler, context);
	}

	/**
	 * Grizzly applies listener add-ons when the server starts, so this and activateComet belong
	 * after initServer and before startServer.
	 */
	public static void activateWebsockets(){
		log("Websocket activated.");
		WebSocketAddOn wsa = new WebSocketAddOn();
		server.getListener("grizzly").registerAddOn(wsa);
	}

	public static void activateComet(){
		log("Comet activated.");
		CometAddOn cometAddOn = new CometAddOn();
		server.getListener("grizzly").registerAddOn(cometAddOn);
	}

	public static void addWebSocketApplication(String name, WebSocketApplication application){
		log(application.getClass().getName() + " webSocket application added with name:" + name);
		// The engine is a process-wide singleton, so registration does not depend on whether the
		// server exists or runs.
		WebSocketEngine.getEngine().register(name, application);
	}

	/**
	 * Every exception is swallowed, including the NullPointerException when no server exists; if
	 * stop throws, server keeps its old reference.
	 */
	public static void stopServer(){
		try {
			log("Stopping web server...");
			server.stop();
			server = null;
		}catch (Exception ignored){
		}
	}
	
}
