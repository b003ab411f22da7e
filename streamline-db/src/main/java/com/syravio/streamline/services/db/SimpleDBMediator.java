/*
 * Keeps the vendor, credentials, address, port, database name and XA flag for a connection target,
 * together with the data source built from them. getConnection takes a connection from ds with the
 * chosen auto-commit mode and records it in connections. retrieveConnection drops a recorded
 * connection, commits if auto-commit is off, and closes it; retrieveConnections does this for each
 * connection still recorded. Transactions are started with a new FXID and committed when closed.
 */
package com.syravio.streamline.services.db;

import com.syravio.streamline.services.db.transaction.BrillienTransaction;
import com.syravio.streamline.services.db.transaction.FXID;
import com.syravio.streamline.services.error.StreamLineException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;
import javax.transaction.Transaction;

/**
 * Holds the connection settings that DBServices reads and hands out connections of the data
 * source it builds. Connections are counted as out until they are handed back.
 */
public class SimpleDBMediator implements DBMediator {

    protected String vendor;
    protected String username;
    protected String password;
    protected String address;
    protected String port;
    protected String database;
    /**
     * Stays false unless set; DBServices reads it when building the data source.
     */
    protected boolean xaCapable;
    /**
     * Null until a data source is set; getConnection needs it set.
     */
    protected DataSource ds;
    /**
     * Only single add and remove calls are synchronized by the wrapper; iterating is not, hence
     * the copy in retrieveConnections.
     */
    protected List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());

    public SimpleDBMediator(String vendor, String username, String password, String address, String port, String database) {
        this.vendor = vendor;
        this.username = username;
        this.password = password;
        this.address = address;
        this.port = port;
        this.database = database;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public boolean isXaCapable() {
        return xaCapable;
    }

    public void setXaCapable(boolean xaCapable) {
        this.xaCapable = xaCapable;
    }

    public DataSource getDs() {
        return ds;
    }

    public void setDs(DataSource ds) {
        this.ds = ds;
    }

    public Connection getConnection(boolean autoCommit) throws StreamLineException {
        try {
            // ds must be set before this call.
            Connection connection = ds.getConnection();
            connection.setAutoCommit(autoCommit);
            // Only connections taken here are recorded, so only they are covered by
            // retrieveConnections.
            connections.add(connection);
            return connection;
        } catch (SQLException e) {
            throw new StreamLineException(e);
        }
    }

    /**
     * Hands a connection back to the pool. Work done on it without auto-commit is committed
     * first, since the pool rolls back whatever is left open.
     */
    public void retrieveConnection(Connection connection) throws StreamLineException {
        // The connection is removed before commit and close, so it leaves the list even if either
        // of them throws.
        connections.remove(connection);
        try {
            // An already-closed connection is only dropped from the list.
            if (!connection.isClosed()) {
                if (!connection.getAutoCommit())
                    connection.commit();
                connection.close();
            }
        } catch (SQLException e) {
            throw new StreamLineException(e);
        }
    }

    /**
     * Hands back every connection still out.
     */
    public void retrieveConnections() throws StreamLineException {
        // Loops over a copy because retrieveConnection removes from connections during the loop.
        // The first failure ends the loop and leaves the remaining connections recorded.
        for (Connection connection : new ArrayList<Connection>(connections))
            retrieveConnection(connection);
    }

    public <T extends Transaction> T startTransaction() throws StreamLineException {
        // The cast to T is unchecked, so the caller's T must be a type that BrillienTransaction
        // satisfies.
        return (T) new BrillienTransaction(new FXID());
    }

    public <T extends Transaction> void closeTransaction(T transaction) throws StreamLineException {
        try {
            // Any exception from commit, checked or not, is wrapped as StreamLineException.
            transaction.commit();
        } catch (Exception e) {
            throw new StreamLineException(e);
        }
    }
}
