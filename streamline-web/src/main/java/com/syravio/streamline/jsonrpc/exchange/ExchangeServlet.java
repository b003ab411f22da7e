/*
 * Sets up the exchange servlet: init creates the data provider and reads expirationTime before the
 * parent init runs, getJsonRpcListener builds the listener from them once, and destroy closes the
 * provider. The listener and ssoRequired fields come from JsonRpcDispatcherServlet.
 */
package com.syravio.streamline.jsonrpc.exchange;

import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.jsonrpc.JsonRpcDispatcherServlet;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.web.providers.PgProvider;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class ExchangeServlet extends JsonRpcDispatcherServlet {

  protected static ExchangeServlet servletInstance = new ExchangeServlet();

  public static ExchangeServlet getServletInstance() {
    return servletInstance;
  }

  protected ExchangeDataProvider dataProvider;
  protected long expirationTime;

  protected ExchangeDataProvider getDataProvider(ServletConfig config) throws StreamLineException {
    return new PgProvider(config);
  }

  @Override
  public void init() throws ServletException {
    try {
      dataProvider = getDataProvider(getServletConfig());
    } catch (StreamLineException e) {
      throw new ServletException(e);
    }
    // A missing or non-numeric expirationTime init parameter makes parseLong throw
    // NumberFormatException.
    expirationTime = Long.parseLong(getInitParameter("expirationTime"));
    // Called last, so the provider and expiration time are already set for anything the parent
    // init does.
    super.init();
  }

  @Override
  protected JsonRpcListener getJsonRpcListener() throws ServletException {
    // Built on the first request for it and reused afterwards.
    if (listener == null) {
      listener = new ExchangeJsonRpcListener(ssoRequired, dataProvider, expirationTime, logger);
    }
    return listener;
  }

  public void destroy() {
    // Null when getDataProvider failed in init.
    if (dataProvider != null) {
      try {
        dataProvider.close();
      } catch (StreamLineException e) {
        logger.error("Failed to close the dataprovider!", e);
      }
    }
  }

}
