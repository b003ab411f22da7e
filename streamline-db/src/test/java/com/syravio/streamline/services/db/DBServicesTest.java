/*
 * Runs DBServices against a live PostgreSQL server. It covers pooled and XA data sources built
 * from a SimpleDBMediator, the vendor table and its default ports, driver-load failures, and bulk
 * closing of JDBC resources. Several tests replace the static DBServices.DB_VENDORS. The table
 * captured when each test instance is made is put back by the After hook, so later tests see the
 * original.
 */
package com.syravio.streamline.services.db;

import static org.junit.Assert.*;

import com.syravio.streamline.services.error.StreamLineException;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;

/** Needs the PostgreSQL server that .ci/postgres.sh starts on 127.0.0.1:5432. */
public class DBServicesTest {

    /**
     * JUnit makes a new instance for each test, so this captures the table before that test
     * changes it.
     */
    private final HashMap<String, Map> vendors = DBServices.DB_VENDORS;

    @After
    public void restoreVendors() {
        DBServices.DB_VENDORS = vendors;
    }

    static SimpleDBMediator mediator(String port) {
        return new SimpleDBMediator("PostgreSQL", "streamline", "streamline", "127.0.0.1", port, "streamline");
    }

    /**
     * SELECT 41 + 1 lets each caller confirm a working connection by the result 42.
     */
    static int selectOne(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT 41 + 1")) {
            r.next();
            return r.getInt(1);
        }
    }

    @Test
    public void pooledDataSourceRunsSqlThroughMediator() throws Exception {
        SimpleDBMediator dm = mediator("5432");
        DataSource ds = DBServices.getDataSource(dm);
        // getDataSource stores the data source it builds in the mediator, where getConnection then
        // finds it.
        assertSame(ds, dm.getDs());
        Connection c = dm.getConnection(true);
        assertEquals(42, selectOne(c));
        dm.retrieveConnection(c);
        // retrieveConnection closes the handed-back connection.
        assertTrue(c.isClosed());
    }

    @Test
    public void connectionUrlTakesAddressAsGiven() throws Exception {
        SimpleDBMediator dm = new SimpleDBMediator("PostgreSQL", "streamline", "streamline", "reports.invalid", "5432", "streamline");
        try (Connection c = DBServices.getDataSource(dm).getConnection()) {
            fail("connected");
        } catch (SQLException e) {
            // The address goes into the connection URL unchanged; the cause of the failed connect
            // names the host exactly as given.
            assertEquals("reports.invalid", e.getCause().getMessage());
        }
    }

    @Test
    public void initVendorsCutsDollarAndDefaultPortIsUsed() throws Exception {
        HashMap<String, Map> table = new HashMap<String, Map>();
        Map pg = new HashMap(vendors.get("PostgreSQL"));
        // initVendors cuts a leading dollar from defaultPort, so "$5432" is stored as "5432".
        pg.put("defaultPort", "$5432");
        table.put("PostgreSQL", pg);
        table.put("NoPort", new HashMap());
        DBServices.initVendors(table);
        assertSame(table, DBServices.DB_VENDORS);
        assertEquals("5432", pg.get("defaultPort"));
        // A vendor without defaultPort is left without one.
        assertFalse(table.get("NoPort").containsKey("defaultPort"));
        // The mediator's port is null, so the connection must use the vendor's default port.
        try (Connection c = DBServices.getDataSource(mediator(null)).getConnection()) {
            assertEquals(42, selectOne(c));
        }
    }

    @Test
    public void xaCapableMediatorGetsXaPool() throws Exception {
        SimpleDBMediator dm = mediator(null);
        dm.setXaCapable(true);
        DataSource ds = DBServices.getDataSource(dm);
        assertSame(ds, dm.getDs());
        try (Connection c = ds.getConnection()) {
            // Connections from the XA pool start with auto-commit off.
            assertFalse(c.getAutoCommit());
            assertEquals(42, selectOne(c));
        }
        // A non-numeric port makes building the XA data source fail with StreamLineException.
        dm.setPort("x");
        try {
            DBServices.getDataSource(dm);
            fail("non-numeric port");
        } catch (StreamLineException expected) {
        }
    }

    @Test
    public void unloadableDriverFails() {
        HashMap<String, Map> table = new HashMap<String, Map>();
        Map pg = new HashMap(vendors.get("PostgreSQL"));
        table.put("PostgreSQL", pg);
        DBServices.DB_VENDORS = table;
        // An unloadable driver class must fail for both the plain and the XA path, and no data
        // source may be stored in the mediator.
        pg.put("dsdriver", "no.such.Driver");
        for (boolean xa : new boolean[]{false, true}) {
            SimpleDBMediator dm = mediator(null);
            dm.setXaCapable(xa);
            try {
                DBServices.getDataSource(dm);
                fail("driver loaded, xa=" + xa);
            } catch (StreamLineException expected) {
                assertNull(dm.getDs());
            }
        }
    }

    @Test
    public void closeSkipsNullsAndGoesOnAfterAFailure() throws Exception {
        // A proxy Statement whose every method, close included, throws SQLException.
        Statement failing = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Statement.class},
                (p, m, a) -> {
                    throw new SQLException("close failed");
                });
        try (Connection c = DBServices.getDataSource(mediator(null)).getConnection()) {
            Statement s = c.createStatement();
            ResultSet r = s.executeQuery("SELECT 1");
            Statement s2 = c.createStatement();
            ResultSet r2 = s2.executeQuery("SELECT 2");
            // close skips the null argument and closes both result sets.
            DBServices.close(r, null, r2);
            assertTrue(r.isClosed() && r2.isClosed());
            // The failing statement comes first; s and s2 still end closed, which shows close
            // continues past an exception.
            DBServices.close(failing, null, s, s2);
            assertTrue(s.isClosed() && s2.isClosed());
        }
    }
}
