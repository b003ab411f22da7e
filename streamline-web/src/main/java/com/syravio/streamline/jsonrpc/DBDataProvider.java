/*
 * Supplies a database-backed exchange data provider whose connection settings come either from
 * servlet init parameters or from explicit arguments and are handed to the SimpleDBMediator base.
 * DBServices.getDataSource is called with this instance at construction and again on every open(),
 * and close() hands connections back through retrieveConnections().
 */
package com.syravio.streamline.jsonrpc;

import com.syravio.streamline.services.db.DBServices;
import com.syravio.streamline.services.db.SimpleDBMediator;
import com.syravio.streamline.services.error.StreamLineException;

import javax.servlet.ServletConfig;

public abstract class DBDataProvider extends SimpleDBMediator implements ExchangeDataProvider {

	
	public DBDataProvider(ServletConfig config) throws StreamLineException {
		// An absent init parameter yields null and is forwarded as is.
		this(config.getInitParameter("dataprovider_vendor"), config.getInitParameter("dataprovider_username"),
				config.getInitParameter("dataprovider_password"), config.getInitParameter("dataprovider_address"),
				config.getInitParameter("dataprovider_port"), config.getInitParameter("dataprovider_database"));
	}

	public DBDataProvider(String vendor, String username, String password, String address, String port, String database) throws StreamLineException {
		super(vendor, username, password, address, port, database);
		DBServices.getDataSource(this);
	}
	
	@Override
	public void open() throws StreamLineException {
		DBServices.getDataSource(this);
	}

	@Override
	public void close() throws StreamLineException {
		retrieveConnections();
	}

}
