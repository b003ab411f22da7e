/*
 * Turns a database mediator into an exchange data provider. Its six connection settings come
 * either from servlet init parameters or from explicit arguments. The constructor and open() both
 * pass the instance to DBServices.getDataSource, and close() calls retrieveConnections.
 */
package com.syravio.streamline.web;

import com.syravio.streamline.jsonrpc.exchange.ExchangeDataProvider;
import com.syravio.streamline.services.db.DBServices;
import com.syravio.streamline.services.db.SimpleDBMediator;
import com.syravio.streamline.services.error.StreamLineException;

import javax.servlet.ServletConfig;

public abstract class DBDataProvider extends SimpleDBMediator implements ExchangeDataProvider{

	public DBDataProvider(ServletConfig config) throws StreamLineException  {
		// A missing init parameter comes back from getInitParameter as null and is passed
		// unchanged to the six-argument constructor.
		this(config.getInitParameter("dataprovider_vendor"),config.getInitParameter("dataprovider_username"),config.getInitParameter("dataprovider_password"),config.getInitParameter("dataprovider_address"),config.getInitParameter("dataprovider_port"),config.getInitParameter("dataprovider_database"));
	}

	public DBDataProvider(String vendor, String username, String password,
			String address, String port, String database) throws StreamLineException {
		super(vendor, username, password, address, port, database);
		DBServices.getDataSource(this);
	}

	@Override
	public void open() throws StreamLineException {
		DBServices.getDataSource(this);
	}

	@Override
	public void close() throws StreamLineException {
		this.retrieveConnections();
	}

}
