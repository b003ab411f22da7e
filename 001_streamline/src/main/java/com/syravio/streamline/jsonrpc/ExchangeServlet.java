package com.syravio.streamline.jsonrpc;

import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.services.error.StreamLineException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class ExchangeServlet extends JsonDispatcherServlet{
	
	protected static ExchangeServlet servletInstance=new ExchangeServlet();
	
	protected static ExchangeJsonRpcListener listener;
	
	protected ExchangeDataProvider dataProvider=null;
	protected long expirationTime;
	
	public static ExchangeServlet getServletInstance(){
		return servletInstance;
	}
	
	protected ExchangeDataProvider getDataProvider(ServletConfig config)throws StreamLineException{
		return null;
	}
	
	@Override
	public JsonRpcListener getJsonRpcListener(String ssoRequired) throws ServletException {
		if (listener == null) {
		    listener = new ExchangeJsonRpcListener(ssoRequired == null ? false : Boolean.parseBoolean(ssoRequired), dataProvider, expirationTime, logger);
		}		
		return listener;
	}

	@Override
	public void destroy() {
		if(dataProvider!=null)
			try {
				dataProvider.close();
			} catch (StreamLineException e) {
				logger.error("Failed to close the dataprovider!", e);
			}
	}

}
