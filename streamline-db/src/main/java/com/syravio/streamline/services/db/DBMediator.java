/*
 * Holds the settings DBServices reads to build a pooled DataSource (vendor key, credentials, host,
 * port, database name, XA flag), and receives that DataSource back through setDs. Starting and
 * closing transactions is left to implementations.
 */
package com.syravio.streamline.services.db;

import com.syravio.streamline.services.error.StreamLineException;

import javax.sql.DataSource;
import javax.transaction.Transaction;

@SuppressWarnings("unchecked")
public interface DBMediator {
    /**
     * Must name a key of DBServices.DB_VENDORS, such as PostgreSQL.
     */
    public String getVendor();

    public void setVendor(String vendor);

    public String getUsername();

    public void setUsername(String username);

    public String getPassword();

    public void setPassword(String password);

    public String getAddress();

    public void setAddress(String address);

    public String getPort();

    public void setPort(String port);

    public String getDatabase();

    public void setDatabase(String database);

    public boolean isXaCapable();

    public void setXaCapable(boolean xaCapable);

    public DataSource getDs();

    public void setDs(DataSource ds);

    public <T extends Transaction> T startTransaction() throws StreamLineException;

    public <T extends Transaction> void closeTransaction(T transaction) throws StreamLineException;
}
