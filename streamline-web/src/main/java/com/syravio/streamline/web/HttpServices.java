/*
 * Wraps one shared Apache HttpClient and a set of servlet helpers. Each outbound method first
 * calls initWebClient(), which builds the pooled client only once, then sends a POST or GET and
 * returns the reply body. The JSON-RPC overloads serialize a request and post it through
 * sendMessage with sessionId and api_key headers. They then parse the reply and turn an error
 * member into a StreamLineException. The servlet helpers read request parameters or the body and
 * write plain-text or JSON replies. Failures inside the try blocks are rethrown as
 * StreamLineException.
 */
package com.syravio.streamline.web;

import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProxySelector;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServices {
	/**
	 * Assigned only by the no-argument initWebClient(), after the client is built; sendPostMessage
	 * logs through it, so it relies on that call having run.
	 */
	private static Logger logger;
	/**
	 * Read only when the shared client is first built, as are REPLY_COUNT, HTTPS_SUPPORT and
	 * USER_AGENT; later changes do not reach the existing pool.
	 */
	public static int MAX_CONNECTIONS = 1000;
	/**
	 * Total attempts allowed per request: the retry handler stops once executionCount reaches it,
	 * so with 3 a request that keeps failing runs at most three times.
	 */
	public static int REPLY_COUNT = 3;
	public static boolean HTTPS_SUPPORT = true;
	public static int READ_BUFFER = 4096;
	/**
	 * Besides configuring the client, the charsets and READ_BUFFER are also read on every call,
	 * for query encoding, request entities, reply bytes and read chunks.
	 */
	public static String HTTP_ELEMENT_CHARSET = "UTF-8";
	public static String HTTP_CONTENT_CHARSET = "UTF-8";
	public static String HTTP_URI_CHARSET = "UTF-8";
	public static String USER_AGENT = "Apache HttpClient";
	
	/**
	 * Pool shared by every request and also handed to the idle-connection monitor.
	 */
	public static ThreadSafeClientConnManager cm;
	
	public static DefaultHttpClient httpclient;
	public static void initWebClient()
	{
		initWebClient(REPLY_COUNT,MAX_CONNECTIONS);
		logger = LoggerFactory.getLogger(HttpServices.class);
	}
	
	/**
	 * Being synchronized and guarded by the null check, construction happens once even under
	 * concurrent first calls; any later call returns without effect, whatever its arguments.
	 */
	public static synchronized void initWebClient(long retryCount,int maxConnections)
	{
		if(httpclient==null)
		{
		Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
		final SchemeRegistry sr = new SchemeRegistry();
		sr.register(http);
		// With HTTPS_SUPPORT false only the http scheme on port 80 is registered, so https URLs
		// have no scheme to resolve.
		if(HTTPS_SUPPORT)
		try {
			SSLSocketFactory sf = new SSLSocketFactory(SSLContext.getDefault(),
				        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			Scheme https = new Scheme("https", 443, sf);
			sr.register(https);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		cm = new ThreadSafeClientConnManager(sr);
		// Caps the total number of pooled connections across all hosts.
		cm.setMaxTotal(maxConnections);
		
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, HTTP_ELEMENT_CHARSET);
		params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP_CONTENT_CHARSET);
		params.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		
		httpclient = new DefaultHttpClient(cm,params);
		
 
		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
			 
		
		// Checks run in order, so the count limit takes priority over every other rule. Example
		// with retryCount 3: a POST that gets NoHttpResponseException on attempt 1 is retried, and
		// a GET with a general IOException is retried until attempt 3.
		public boolean retryRequest(
		IOException exception,
		int executionCount,
		HttpContext context) {
		if (executionCount >= retryCount) {
		// Do not retry if over max retry count
		return false;
		}
		if (exception instanceof NoHttpResponseException) {
		// Retry if the server dropped connection on us
		return true;
		}
		if (exception instanceof SSLHandshakeException) {
		// Do not retry on SSL handshake exception
		return false;
		}
		HttpRequest request = (HttpRequest) context.getAttribute(
		ExecutionContext.HTTP_REQUEST);
		// Entity-enclosing requests, such as the HttpPost used by the send methods, count as
		// non-idempotent. So only requests without a body, like HttpGet, are retried for general
		// I/O errors.
		boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
		if (idempotent) {
		// Retry if the request is considered idempotent
		return true;
		}
		return false;
		}
		 
		};
		
		httpclient.setHttpRequestRetryHandler(myRetryHandler);
		
		/* Honor proxy selector */
		ProxySelectorRoutePlanner routePlanner =
		new ProxySelectorRoutePlanner(
		httpclient.getConnectionManager().getSchemeRegistry(),
		ProxySelector.getDefault());
		// Routes are chosen through the JVM default ProxySelector, so the JVM's proxy settings
		// apply to every request.
		httpclient.setRoutePlanner(routePlanner);
		
		// Submitted once, inside the null check; the monitor reschedules itself, so pool pruning
		// goes on without further calls from here.
		ThreadServices.getStpe().submit(new IdleConnectionMonitorThread(cm));
		
		}
	}
	
	public static void shutdownWebClient()
	{
		// Shuts down the pool shared by every caller; httpclient stays set, so initWebClient will
		// not build a new one afterwards.
		httpclient.getConnectionManager().shutdown();
	}
	
	/**
	 * Keeps only the first value of each parameter name, as getParameter returns it;
	 * getRequestParameterMap keeps repeated values.
	 */
	public final static Map<String,Object> getRequestParameters(HttpServletRequest httpServletRequest)
	{
		InnerMap<String, Object> parameters = new InnerMap<String, Object>();
		
		Enumeration<String> e = httpServletRequest.getParameterNames();
		
		while(e.hasMoreElements())
		{
			String param = e.nextElement();
			parameters.put(param, httpServletRequest.getParameter(param));
		}
		
		return parameters;
		
	}
	
	public final static Map<String,List<String>> getRequestParameterMap(HttpServletRequest httpServletRequest)
	{
		Map<String,List<String>> params = new InnerMap<String,List<String>>();
		
		for(String parameterName : httpServletRequest.getParameterMap().keySet())
		{
			// Every value of a repeated name is kept: the value array is passed to InnerList.add,
			// and its result is stored under the name.
			params.put(parameterName, new InnerList(true).add(httpServletRequest.getParameterValues(parameterName)));
		}
		
		return params;
		
	}
	
	public final static byte[] getRequestBinaryBody(HttpServletRequest httpServletRequest, long maxSizeToRead) throws StreamLineException
	{
		InputStream inputStream = null;
		ByteArrayOutputStream bout = null;
		byte[] byteBuffer;
		long totalSumm = 0;
			int bytesRead = -1;
			try {
				inputStream = httpServletRequest.getInputStream();
				bout = new ByteArrayOutputStream();
				// A null stream yields an empty array rather than an error.
				if(inputStream!=null)
				{
					byteBuffer = new byte[READ_BUFFER];
					// The cap is tested after each read, so the result can exceed maxSizeToRead by
					// up to one buffer, and the chunk read when the test fails is dropped. Example
					// with max 5000 and READ_BUFFER 4096: two chunks (8192 bytes) are kept, and a
					// third is read but not written. A max of zero or less still consumes one
					// chunk and returns an empty array.
					while ((bytesRead=inputStream.read(byteBuffer))>0 && totalSumm < maxSizeToRead)
					{
						bout.write(byteBuffer, 0, bytesRead);
						totalSumm+=bytesRead;
					}
				}
				bout.close();
				return bout.toByteArray();

			} catch (Exception ex) {
				
				throw new StreamLineException(ex.getMessage(),ex);
			}
	}
	
	public final static byte[] getRequestBinaryBody(HttpServletRequest httpServletRequest) throws StreamLineException
	{
		InputStream inputStream = null;
		ByteArrayOutputStream bout = null;
		byte[] byteBuffer;
			int bytesRead = -1;
			try {
				inputStream = httpServletRequest.getInputStream();
				bout = new ByteArrayOutputStream();
				if(inputStream!=null)
				{
					byteBuffer = new byte[READ_BUFFER];
					// Reads until read returns zero or end of stream, with no size limit, so the
					// whole body is held in memory.
					while ((bytesRead=inputStream.read(byteBuffer))>0)
					{
						bout.write(byteBuffer, 0, bytesRead);
					}
				}
				bout.close();
				return bout.toByteArray();

			} catch (Exception ex) {
				
				throw new StreamLineException(ex.getMessage(),ex);
			}
	}
	
	public final static String getRequestBody(HttpServletRequest httpServletRequest, String charSet) throws StreamLineException
	{
		try {
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader bufferedReader = null;
			try {
				InputStream inputStream = httpServletRequest.getInputStream();
				if(inputStream!=null)
				{
					// An unknown charSet name fails here and reaches the caller as a
					// StreamLineException.
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream,charSet));
					char[] charBuffer = new char[READ_BUFFER];	
					int charsRead  = -1;
					while ((charsRead=bufferedReader.read(charBuffer))>0)
					{
						stringBuilder.append(charBuffer, 0, charsRead);
					}
				}
				else
				{
					// Appending the empty string changes nothing; a null stream just returns an
					// empty string.
					stringBuilder.append("");
				}
			} catch (IOException ex) {
				throw ex;
			} finally {
				// Closing the reader also closes the servlet input stream, so the body can't be
				// read again after this call.
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException ex) {
						throw ex;
					}
				}
			}
	
			return stringBuilder.toString();
		} catch (Exception ex) {
	
			throw new StreamLineException(ex.getMessage(),ex);
		}
	}
	
	public final static String getRequestBody(HttpServletRequest httpServletRequest) throws StreamLineException
	{
		// Decodes with HTTP_CONTENT_CHARSET, whatever charset the request declares.
		return getRequestBody(httpServletRequest, HTTP_CONTENT_CHARSET);
	}
	
	public static void sendResponseMessage(HttpServletResponse httpServletResponse, Object o) throws StreamLineException
	{
		try {
			// The content type is set before the first write because a servlet response ignores it
			// once committed. A null o fails on toString, and the error is wrapped.
			httpServletResponse.setContentType("text/plain; charset="+HTTP_CONTENT_CHARSET);
			httpServletResponse.getOutputStream().write(o.toString().getBytes(HTTP_CONTENT_CHARSET));
		}catch(Exception e) {
			throw new StreamLineException(e.getMessage(),e);
		}
	}
	
	public static void sendJSONMessage(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o,boolean compress) throws StreamLineException
	{
		try
		{
			// Compressed replies go out as raw octets from IOServices.compress of the JSON text.
			// Otherwise the JSON text is sent as bytes in HTTP_CONTENT_CHARSET, matching the
			// declared charset.
			httpServletResponse.setContentType(compress?"application/octet-stream":"application/json; charset="+HTTP_CONTENT_CHARSET);
			if(compress) {
				httpServletResponse.getOutputStream().write(IOServices.compress(JsonServices.toJSON(o)));
			}else {
				httpServletResponse.getOutputStream().write(JsonServices.toJSON(o).getBytes(HTTP_CONTENT_CHARSET));
			}
		} catch (Exception e) {
			throw new StreamLineException(e.getMessage(),e);
		}
	}
	
	public static void sendJSONMessage(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o) throws StreamLineException
	{
		sendJSONMessage( httpServletRequest,  httpServletResponse,  o, false);
	}
	
	public static String getJSONMessage(HttpServletRequest httpServletRequest) throws StreamLineException
	{
		// Returns the raw JSON text; parsing is left to the caller.
		return getRequestBody(httpServletRequest);
	}
	
	public static <T> T sendJsonRpcMessage(String url,String serviceName,Map<String,Object> params) throws StreamLineException
	{
		// The short overloads pass a null sessionId and apiKey; sendMessage skips null header
		// values, so these calls carry neither header.
		return sendJsonRpcMessage(url,null,null,serviceName,params);
	}
	
	public static <T> T sendJsonRpcMessage(String url,String serviceName,Map<String,Object> params, String typeHint, Class resType) throws StreamLineException
	{
		return sendJsonRpcMessage(url,null,null,serviceName,params,typeHint,resType);
	}
	
	public static <T> T sendJsonRpcMessage(String url,String serviceName,Map<String,Object> params, Map<String,Class> typeHints) throws StreamLineException {
		return sendJsonRpcMessage(url,null,null,serviceName,params,typeHints);
	}
	
	public static <T> T sendJsonRpcMessage(String url,String sessionId,String apiKey,String serviceName,Map<String,Object> params) throws StreamLineException
	{
		return sendJsonRpcMessage(url,sessionId,apiKey,serviceName,params,null,null);
	}
	
	public static <T> T sendJsonRpcMessage(String url,String sessionId,String apiKey, String serviceName,Map<String,Object> params, String typeHint, Class resType) throws StreamLineException
	{
		// Map parameters become named members added one by one; a null map leaves the request with
		// no added parameters.
		JsonRpcRequest<Map,String> jsonRequest = JsonRpcRequest.createMapRequest(serviceName);
		if(params!=null) {
			for(String s: params.keySet()) {
				jsonRequest.addParameter(s, params.get(s));
			}
		
			
		}
		
		// The session id travels twice, inside the JSON body and as the sessionId header built
		// below; the api key goes only in the api_key header.
		jsonRequest.setSessionId(sessionId);
		
		String message = JsonServices.toJSON(jsonRequest);
		String resp = sendMessage(url,new InnerMap<String,String>("sessionId",sessionId,"api_key",apiKey),message);
		// With a typeHint the parser also receives typeHint and resType, so the result can be
		// built as that class; without one the plain parse is used.
		JsonRpcResponse response = typeHint==null?JsonServices.parseJSON(resp, JsonRpcResponse.class):JsonServices.parseJSON(resp, JsonRpcResponse.class,typeHint,resType);
		 // An error member in the reply becomes a StreamLineException carrying its code, message
		 // and data, so callers only ever receive successful results.
		 if(response.getError()!=null)
		{
			throw new StreamLineException(response.getError().getCode(),response.getError().getMessage(),response.getError().getData());
		}
		// Unchecked cast: a result of the wrong type raises ClassCastException at the caller's
		// assignment, not here.
		return (T) response.getResult();
	}
	
	public static <T> T sendJsonRpcMessage(String url,String sessionId,String apiKey, String serviceName,Map<String,Object> params, Map<String,Class> typeHints) throws StreamLineException
	{
		// Same flow as the single-hint version, but a map of hints goes to the parser.
		JsonRpcRequest<Map,String> jsonRequest = JsonRpcRequest.createMapRequest(serviceName);
		if(params!=null) {
			for(String s: params.keySet()) {
				jsonRequest.addParameter(s, params.get(s));
			}
		}
		
		jsonRequest.setSessionId(sessionId);
		
		String message = JsonServices.toJSON(jsonRequest);
		String resp = sendMessage(url,new InnerMap<String,String>("sessionId",sessionId,"api_key",apiKey),message);
		JsonRpcResponse response = typeHints==null?JsonServices.parseJSON(resp, JsonRpcResponse.class):JsonServices.parseJSON(resp, JsonRpcResponse.class,typeHints);
		 if(response.getError()!=null)
		{
			throw new StreamLineException(response.getError().getCode(),response.getError().getMessage(),response.getError().getData());
		}
		return (T) response.getResult();
	}
	
	public static <T> T sendJsonRpcMessage(String url,String serviceName,List<Object> params) throws StreamLineException
	{
		return sendJsonRpcMessage(url,null,null,serviceName,params);
	}
	
	public static <T> T sendJsonRpcMessage(String url,String serviceName,List<Object> params, String typeHint, Class resType) throws StreamLineException
	{
		return sendJsonRpcMessage(url,null,null,serviceName,params,typeHint,resType);
	}
	
	public static <T> T sendJsonRpcMessage(String url,String serviceName,List<Object> params, Map<String,Class> typeHints) throws StreamLineException	{
		return sendJsonRpcMessage(url,null,null,serviceName,params,typeHints);
	}
	
	public static <T> T sendJsonRpcMessage(String url,String sessionId,String apiKey, String serviceName,List<Object> params) throws StreamLineException
	{
		return sendJsonRpcMessage(url,sessionId,apiKey,serviceName,params,null,null);
	}
	
	public static <T> T sendJsonRpcMessage(String url,String sessionId,String apiKey, String serviceName,List<Object> params, String typeHint, Class resType) throws StreamLineException
	{
		// List parameters go to createListRequest as one positional list instead of being added by
		// name.
		JsonRpcRequest<List,String> jsonRequest = JsonRpcRequest.createListRequest(serviceName,params);
		jsonRequest.setSessionId(sessionId);
		
		String message = JsonServices.toJSON(jsonRequest);
		String resp = sendMessage(url,new InnerMap<String,String>("sessionId",sessionId,"api_key",apiKey),message);
		JsonRpcResponse response = typeHint==null?JsonServices.parseJSON(resp, JsonRpcResponse.class):JsonServices.parseJSON(resp, JsonRpcResponse.class,typeHint,resType);
		 if(response.getError()!=null)
		{
			throw new StreamLineException(response.getError().getCode(),response.getError().getMessage(),response.getError().getData());
		}
		return (T) response.getResult();
	}
	
	public static <T> T sendJsonRpcMessage(String url,String sessionId,String apiKey, String serviceName,List<Object> params, Map<String,Class> typeHints) throws StreamLineException
	{
		JsonRpcRequest<List,String> jsonRequest = JsonRpcRequest.createListRequest(serviceName,params);
		jsonRequest.setSessionId(sessionId);
		
		String message = JsonServices.toJSON(jsonRequest);
		String resp = sendMessage(url,new InnerMap<String,String>("sessionId",sessionId,"api_key",apiKey),message);
		JsonRpcResponse response = typeHints==null?JsonServices.parseJSON(resp, JsonRpcResponse.class):JsonServices.parseJSON(resp, JsonRpcResponse.class,typeHints);
		 if(response.getError()!=null)
		{
			throw new StreamLineException(response.getError().getCode(),response.getError().getMessage(),response.getError().getData());
		}
		return (T) response.getResult();
	}
	
	public static String sendMessage(String url,String message) throws StreamLineException
	{
		initWebClient();
		// The URL is parsed before the try, so one that HttpPost rejects throws
		// IllegalArgumentException directly rather than StreamLineException.
		HttpPost post = new HttpPost(url);
		try {
			StringEntity myEntity = new StringEntity(message,HTTP_CONTENT_CHARSET);
			post.setEntity(myEntity);
			HttpResponse response = httpclient.execute(post);
			HttpEntity entity = response.getEntity();
			// The HTTP status is not checked: any reply body is returned, and a missing entity
			// gives an empty string. EntityUtils.toString reads the whole entity, which releases
			// the connection back to the pool.
			return entity==null?"":EntityUtils.toString(entity);
		} catch (Exception e) {
			throw new StreamLineException(e);
		}
	}
	
	public static String sendMessage(String url,Map<String,String> header, String message) throws StreamLineException
	{
		
		initWebClient();
		HttpPost post = new HttpPost(url);
		try {
			if(header!=null)
				for(String key:header.keySet())
				{
					// Headers whose value is null are skipped, which is how the JSON-RPC callers
					// leave out a missing sessionId or api key.
					if(header.get(key)!=null)
						post.addHeader(key, header.get(key));
				}
			StringEntity myEntity = new StringEntity(message,HTTP_CONTENT_CHARSET);
			post.setEntity(myEntity);
			HttpResponse response = httpclient.execute(post);
			HttpEntity entity = response.getEntity();
			return entity==null?"":EntityUtils.toString(entity);
		} catch (Exception e) {
			throw new StreamLineException(e);
		}
	}
	
	public static byte[] download(String url,String message) throws StreamLineException
	{
		initWebClient();
		HttpPost post = new HttpPost(url);
		try {
			StringEntity myEntity = new StringEntity(message,HTTP_CONTENT_CHARSET);
			post.setEntity(myEntity);
			HttpResponse response = httpclient.execute(post);
			HttpEntity entity = response.getEntity();
			// Unlike sendMessage, a missing entity gives null rather than an empty result, and the
			// body comes back as raw bytes.
			return entity==null?null:EntityUtils.toByteArray(entity);
		} catch (Exception e) {
			throw new StreamLineException(e);
		}
	}
	
	public static String sendGetMessage(String host,String path) throws StreamLineException {
		// Plain http on port 80 with no query parameters.
		return sendGetMessage("http", host, 80, path, null);
	}
	
	public static String sendGetMessage(String host,int port,String path) throws StreamLineException {
		return sendGetMessage("http", host, port, path, null);
	}
	
	public static String sendGetMessage(String host,String path,Map<String,Object> params) throws StreamLineException {
		return sendGetMessage("http", host, 80, path, params);
	}
	
	public static String sendGetMessage(String host,int port,String path,Map<String,Object> params) throws StreamLineException {
		return sendGetMessage("http", host, port, path, params);
	}
	
	public static String sendGetMessage(String url) throws StreamLineException
	{
		initWebClient();
		// The URL is used as given, so any query in it must already be encoded.
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = httpclient.execute(get);
			HttpEntity entity = response.getEntity();
			return entity==null?"":EntityUtils.toString(entity);
		} catch (Exception e) {
			throw new StreamLineException(e);
		}
	}
	
	public static String sendGetMessage(String scheme,String host,int port,String path,Map<String,Object> params) throws StreamLineException
	{
		initWebClient();
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		if(params!=null)
		for(String paramName : params.keySet()) {
			// Each value is turned into text with toString outside the try, so a null value throws
			// NullPointerException unwrapped.
			qparams.add(new BasicNameValuePair(paramName,params.get(paramName).toString()));
		}
		try {
			URIBuilder build = new URIBuilder();
			build.setHost(host);
			build.setScheme(scheme);
			build.setPort(port);
			build.setPath(path);
			// URLEncodedUtils.format form-encodes names and values in HTTP_ELEMENT_CHARSET,
			// turning {q=a b} into q=a+b, before setQuery receives it.
			build.setQuery(URLEncodedUtils.format(qparams, HTTP_ELEMENT_CHARSET));
			URI uri = build.build();
			HttpGet get = new HttpGet(uri);
			HttpResponse response = httpclient.execute(get);
			HttpEntity entity = response.getEntity();
			return entity==null?"":EntityUtils.toString(entity);
		} catch (Exception e) {
			throw new StreamLineException(e);
		}
	}
	
	
	
	public static String sendPostMessage(String scheme,String host,int port,String path,Map<String,Object> params) throws StreamLineException
	{
		// Query parameters only; the null message means the POST carries no body.
		return sendPostMessage( scheme, host, port, path, params,null);
	}
	
	public static String sendPostJsonMessage(String scheme,String host,int port,String path,Object message) throws StreamLineException
	{
		
		// Adds a Content-Type of application/json and serializes the message with JsonServices; a
		// null message sends no body.
		return sendPostMessage( scheme, host, port, path, new InnerMap<String, String>("Content-Type","application/json"),null,message==null?null:JsonServices.toJSON(message));
	}
	
	public static String sendPostJsonMessage(String scheme,String host,int port,String path,Map<String,Object> params,Object message) throws StreamLineException
	{
		
		return sendPostMessage( scheme, host, port, path, new InnerMap<String, String>("Content-Type","application/json"),params,message==null?null:JsonServices.toJSON(message));
	}
	
	public static String sendPostMessage(String scheme,String host,int port,String path,Map<String,Object> params,String message) throws StreamLineException
	{
		// Even a String message is passed through JsonServices.toJSON before it is sent, and no
		// extra headers are added.
		return sendPostMessage( scheme, host, port, path, null,params,message==null?null:JsonServices.toJSON(message));
	}
	
	public static String sendPostMessage(String scheme,String host,int port,String path, Map<String,String> header, Map<String,Object> params,String message) throws StreamLineException
	{
		
		initWebClient();
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		if(params!=null)
		for(String paramName : params.keySet()) {
			qparams.add(new BasicNameValuePair(paramName,params.get(paramName).toString()));
		}
		try {
			// logger is non-null here only because the initWebClient() call above assigns it.
			logger.debug("Sending post message. Message: "+message  +" To:" + host +":"+port+path+ " With parameters:"+params);
			URIBuilder build = new URIBuilder();
			build.setHost(host);
			build.setScheme(scheme);
			build.setPort(port);
			build.setPath(path);
			// Parameters go in the URL query, not the body, even for POST.
			build.setQuery(URLEncodedUtils.format(qparams, HTTP_ELEMENT_CHARSET));
			URI uri = build.build();
			HttpPost post = new HttpPost(uri);
			if(header != null) {
				for(String key : header.keySet())
					post.addHeader(key, header.get(key));
			}
			// Without a message the POST has no entity; header values are added as given.
			if(message!=null) {
				StringEntity myEntity = new StringEntity(message,HTTP_CONTENT_CHARSET);
				post.setEntity(myEntity);
			}
			HttpResponse response = httpclient.execute(post);
			HttpEntity entity = response.getEntity();
			return entity==null?"":EntityUtils.toString(entity);
		} catch (Exception e) {
			throw new StreamLineException(e);
		}
	}
}
