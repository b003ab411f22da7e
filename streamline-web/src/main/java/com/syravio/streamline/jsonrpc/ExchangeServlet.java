/*
 * Wires the exchange into a servlet: init creates the data provider from the servlet config and
 * reads the expirationTime init parameter, getJsonRpcListener builds the listener from them once,
 * and destroy closes the provider. The listener field is static, so all instances share the first
 * listener built.
 */
package com.syravio.streamline.jsonrpc;

import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.jsonrpc.providers.PgProvider;
import com.syravio.streamline.services.error.StreamLineException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class ExchangeServlet extends JsonDispatcherServlet{
	
	protected static ExchangeServlet servletInstance=new ExchangeServlet();
	
	/**
	 * Shared by every instance, so the ssoRequired of the first call is kept for all later ones.
	 */
	protected static ExchangeJsonRpcListener listener;
	
	protected ExchangeDataProvider dataProvider=null;
	protected long expirationTime;
	
	public static ExchangeServlet getServletInstance(){
		return servletInstance;
	}
	
	protected ExchangeDataProvider getDataProvider(ServletConfig config)throws StreamLineException{
		return new PgProvider(config);
	}

	@Override
	public void init() throws ServletException {
		try {
			dataProvider = getDataProvider(getServletConfig());
		} catch (StreamLineException e) {
			throw new ServletException(e);
		}
		// Long.parseLong throws NumberFormatException when the init parameter is missing or not a
		// number.
		expirationTime = Long.parseLong(getInitParameter("expirationTime"));
	}
	
	@Override
	public JsonRpcListener getJsonRpcListener(String ssoRequired) throws ServletException {
		if (listener == null) {
		    // A null ssoRequired means false; init must have run first, or the listener gets a
		    // null provider.
		    listener = new ExchangeJsonRpcListener(ssoRequired == null ? false : Boolean.parseBoolean(ssoRequired), dataProvider, expirationTime, logger);
		}		
		return listener;
	}

	@Override
	public void destroy() {
		// Null when init failed before the provider was made.
		if(dataProvider!=null)
			try {
				dataProvider.close();
			} catch (StreamLineException e) {
				logger.error("Failed to close the dataprovider!", e);
			}
	}

}
