/*
 * Builds pooled JDBC DataSources from a DBMediator's settings and a static vendor table that holds
 * a URL template, driver class names and a default port for each vendor. getDataSource chooses the
 * XA or plain path from isXaCapable. Both paths load the vendor's driver through the given class
 * loader, register it once with DriverManager inside a DriverShim, put a commons-dbcp
 * PoolingDataSource over a new GenericObjectPool, and store the result on the mediator with setDs.
 * The vendor table and the set of registered drivers are static and shared by every call, and
 * initVendors swaps the table. The close helpers release statements and result sets, printing
 * failures.
 */
package com.syravio.streamline.services.db;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerMap;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;
import javax.sql.XADataSource;
import javax.transaction.TransactionManager;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.dbcp.managed.DataSourceXAConnectionFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

@SuppressWarnings("unchecked")
public class DBServices {
    /**
     * Keyed by the vendor name a DBMediator returns. In connectionURL the literal words address,
     * port and database are placeholders. dsdriver is loaded on both paths, xadriver only on the
     * XA path, and defaultPort is used when the mediator's port is null.
     */
    public static HashMap<String, Map> DB_VENDORS = new InnerMap(
            new Object[]{
                    "PostgreSQL", new InnerMap(new Object[]{
                    "connectionURL", "jdbc:postgresql://address:port/database",
                    "dsdriver", "org.postgresql.Driver",
                    "xadriver", "org.postgresql.xa.PGXADataSource",
                    "defaultPort", "5432"
            }),
                    "Oracle", new InnerMap(new Object[]{
                    "connectionURL", "jdbc:oracle:thin:@address:port:database",
                    "dsdriver", "oracle.jdbc.driver.OracleDriver",
                    "xadriver", "oracle.jdbc.xa.OracleXADataSource",
                    "defaultPort", "1521"
            }),
                    "MySQL", new InnerMap(new Object[]{
                    "connectionURL", "jdbc:mysql://address:port/database",
                    "dsdriver", "com.mysql.jdbc.Driver",
                    "xadriver", "com.mysql.jdbc.jdbc2.optional.MysqlXADataSource",
                    "defaultPort", "3306"
            }),
            }
    );

    /** Driver classes already registered with DriverManager, each once. */
    private static final Set<Class> REGISTERED_DRIVERS = ConcurrentHashMap.newKeySet();

    /**
     * Replaces the whole table rather than merging, so vendors absent from the argument are no
     * longer available. A defaultPort written with a leading $ is rewritten in place in the
     * caller's map, for example "$5433" becomes "5433". Only the first $ is removed, and other
     * values are left untouched.
     */
    public static void initVendors(HashMap<String, Map> vendors) {
        DB_VENDORS = vendors;
        for (String vendorKey : vendors.keySet()) {
            Map vendor = vendors.get(vendorKey);
            Object port = vendor.get("defaultPort");
            if (port != null) {
                String ps = port.toString();
                if (ps.startsWith("$")) {
                    vendor.put("defaultPort", ps.substring("$".length()));
                }
            }
        }
    }

    /**
     * Closes each non-null statement. A SQLException from one is printed and the loop goes on, so
     * later statements are still closed. Called with no arguments, it does nothing.
     */
    public static void close(Statement... ss) {
        for (Statement s : ss) {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same contract as the statement overload, for result sets.
     */
    public static void close(ResultSet... rs) {
        for (ResultSet r : rs) {
            if (r != null) {
                try {
                    r.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the class loader that loaded DBServices, with SimpleTransactionManager as the manager
     * type; that type only matters on the XA path.
     */
    public static <C extends DBMediator> DataSource getDataSource(C dm) throws StreamLineException {
        return getDataSource(dm, DBServices.class.getClassLoader(), SimpleTransactionManager.class);
    }

    public static <C extends DBMediator, T extends TransactionManager> DataSource getDataSource(C dm, ClassLoader loader, Class<T> transactionManagerType) throws StreamLineException {
        return dm.isXaCapable() ? getXADataSource(dm, loader, transactionManagerType) : getDSDataSource(dm, loader, transactionManagerType);
    }

    public static <C extends DBMediator, T extends TransactionManager> DataSource getDSDataSource(C dm, ClassLoader loader, Class<T> transactionManagerType) throws StreamLineException {
        String vendor = dm.getVendor();
        String userName = dm.getUsername();
        String password = dm.getPassword();
        String database = dm.getDatabase();
        // Address falls back to localhost and port to the vendor's defaultPort; the database name
        // has no fallback.
        String address = dm.getAddress() == null ? "localhost" : dm.getAddress();
        String port = dm.getPort() == null ? DB_VENDORS.get(vendor).get("defaultPort").toString() : dm.getPort();
        String connectionURI = Pattern.compile("address|port|database").matcher(DB_VENDORS.get(vendor).get("connectionURL").toString())
                .replaceAll(m -> Matcher.quoteReplacement(m.group().equals("address") ? address : m.group().equals("port") ? port : database));
        // Load DS Driver
        try {
            // The class is resolved through the supplied loader. Set membership is keyed by that
            // Class object, so the same driver name loaded by two different loaders is registered
            // twice.
            Class c = loader.loadClass(DB_VENDORS.get(vendor).get("dsdriver").toString());
            // The driver comes from the given class loader and is registered once, wrapped in
            // DriverShim, before DriverManagerConnectionFactory looks up drivers through
            // DriverManager.
            if (!REGISTERED_DRIVERS.contains(c))
                DriverManager.registerDriver(new DriverShim((Driver) c.newInstance()));
            REGISTERED_DRIVERS.add(c);
        } catch (Exception e) {
            // Any failure here, whether a missing class, a failed cast, instantiation or
            // registration, is wrapped with its cause.
            throw new StreamLineException("Cannot load driver for:: " + dm, e);
        }

        /** Create pool */
        ObjectPool connectionPool = new GenericObjectPool(null);
        /** Create connection factory */
        DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectionURI, userName, password);
        // Create Poolable Connection Factory; it registers itself with the pool
        new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);

        // Create the pooling data source to manage connections using the pool
        PoolingDataSource dataSource = new PoolingDataSource(connectionPool);
        // Lets callers reach the driver's own connection behind the pooled wrapper. On this path
        // the poolable factory gives connections auto-commit on, with no validation query and no
        // statement pooling.
        dataSource.setAccessToUnderlyingConnectionAllowed(true);

        // Assign the data source's reference to the DBMediator
        dm.setDs(dataSource);

        // Each call builds a new pool and overwrites any DataSource previously set on dm.
        return dataSource;
    }

    /**
     * Same settings and fallbacks as the plain path, but the URL template is not used: the
     * vendor's XA data source class is configured through setters instead.
     */
    public static <C extends DBMediator, T extends TransactionManager>
    DataSource getXADataSource(C dm, ClassLoader loader, Class<T> transactionManagerType) throws StreamLineException {
        String vendor = dm.getVendor();
        String userName = dm.getUsername();
        String password = dm.getPassword();
        String database = dm.getDatabase();
        String address = dm.getAddress() == null ? "localhost" : dm.getAddress();
        String port = dm.getPort() == null ? DB_VENDORS.get(vendor).get("defaultPort").toString() : dm.getPort();
        XADataSource xds = null;
        // Load XA Driver
        try {
            // The XA class is created with its no-argument constructor; the plain driver is still
            // loaded and registered as on the other path.
            xds = (XADataSource) loader.loadClass(DB_VENDORS.get(vendor).get("xadriver").toString()).newInstance();
            // Load DS Driver
            Class c = loader.loadClass(DB_VENDORS.get(vendor).get("dsdriver").toString());
            if (!REGISTERED_DRIVERS.contains(c))
                DriverManager.registerDriver(new DriverShim((Driver) c.newInstance()));
            REGISTERED_DRIVERS.add(c);
        } catch (Exception e) {
            throw new StreamLineException("Cannot load driver for:: " + dm, e);
        }
        // Set Properties on the XA data source
        try {
            // Setters are found by reflection because XADataSource declares none. Every vendor's
            // XA class must therefore offer setUser, setPassword, setServerName,
            // setPortNumber(int) and setDatabaseName with these exact parameter types.
            ReflectionServices.invokeMethod(ReflectionServices.getMethod(xds.getClass(), "setUser", new Class[]{String.class}), xds, new Object[]{userName});
            ReflectionServices.invokeMethod(ReflectionServices.getMethod(xds.getClass(), "setPassword", new Class[]{String.class}), xds, new Object[]{password});
            ReflectionServices.invokeMethod(ReflectionServices.getMethod(xds.getClass(), "setServerName", new Class[]{String.class}), xds, new Object[]{address});
            // The string port is parsed here, so "5432" becomes 5432, while a non-numeric port
            // ends in the exception below.
            ReflectionServices.invokeMethod(ReflectionServices.getMethod(xds.getClass(), "setPortNumber", new Class[]{int.class}), xds, new Object[]{Integer.parseInt(port)});
            ReflectionServices.invokeMethod(ReflectionServices.getMethod(xds.getClass(), "setDatabaseName", new Class[]{String.class}), xds, new Object[]{database});
        } catch (Exception e) {
            throw new StreamLineException("Error while setting fields for:: " + dm);
        }
        // create the connection pool
        ObjectPool connectionPool = new GenericObjectPool(null);
        // Create transaction manager
        TransactionManager tm = null;
        try {
            // A new manager of the requested type is created on every call.
            tm = ReflectionServices.newInstance(transactionManagerType);
        } catch (Exception e) {
            throw new StreamLineException("Cannot instantiate Transaction manager type:: " + transactionManagerType.getName());
        }
        // Create a Connection Factory
        DataSourceXAConnectionFactory connectionFactory = new DataSourceXAConnectionFactory(tm, xds);
        // Create the PoolableConnectionFactory; it registers itself with the pool
        new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, false);
        // and finally, create the DataSource by using the connection pool
        PoolingDataSource dataSource = new PoolingDataSource(connectionPool);
        // Unlike the plain path, connections from this pool default to auto-commit off.
        dataSource.setAccessToUnderlyingConnectionAllowed(true);

        // Assign the data source's reference to the DBMediator
        dm.setDs(dataSource);

        return dataSource;
    }
}
