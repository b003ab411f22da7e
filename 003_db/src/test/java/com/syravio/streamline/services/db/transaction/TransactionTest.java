package com.syravio.streamline.services.db.transaction;

import static org.junit.Assert.*;

import com.syravio.streamline.services.db.DBServices;
import com.syravio.streamline.services.db.SimpleDBMediator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import javax.sql.XAConnection;
import javax.transaction.Status;

import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.xa.PGXADataSource;

/** Needs the PostgreSQL server that .ci/postgres.sh starts, with prepared transactions enabled. */
public class TransactionTest {

    static SimpleDBMediator dm = new SimpleDBMediator("PostgreSQL", "streamline", "streamline", "127.0.0.1", null, "streamline");

    @BeforeClass
    public static void setUp() throws Exception {
        DBServices.getDataSource(dm);
        try (Connection c = dm.getDs().getConnection()) {
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS tx_test_rows (v text)");
        }
    }

    static String insert(Connection c) throws SQLException {
        String v = UUID.randomUUID().toString();
        try (PreparedStatement p = c.prepareStatement("INSERT INTO tx_test_rows (v) VALUES (?)")) {
            p.setString(1, v);
            p.executeUpdate();
        }
        return v;
    }

    static boolean stored(String v) throws SQLException {
        try (Connection c = dm.getDs().getConnection();
             PreparedStatement p = c.prepareStatement("SELECT count(*) FROM tx_test_rows WHERE v = ?")) {
            p.setString(1, v);
            ResultSet r = p.executeQuery();
            r.next();
            return r.getInt(1) == 1;
        }
    }

    @Test
    public void enlistedConnectionsCommitTogether() throws Exception {
        BrillienTransaction t = dm.startTransaction();
        Connection a = dm.getConnection(false), b = dm.getConnection(false);
        t.enlistConnection(a);
        t.enlistConnection(b);
        String va = insert(a), vb = insert(b);
        assertFalse(stored(va));
        dm.closeTransaction(t);
        assertEquals(Status.STATUS_COMMITTED, t.getStatus());
        assertTrue(stored(va) && stored(vb));
        dm.retrieveConnections();
    }

    @Test
    public void failingConnectionRollsAllBack() throws Exception {
        BrillienTransaction t = dm.startTransaction();
        // enlisted first, as commits run in enlist order; commit and rollback both throw on a
        // connection left in auto-commit
        Connection failing = dm.getConnection(true), good = dm.getConnection(false);
        t.enlistConnection(failing);
        t.enlistConnection(good);
        String v = insert(good);
        t.commit();
        assertEquals(Status.STATUS_ROLLEDBACK, t.getStatus());
        dm.retrieveConnections(); // commits what was not rolled back
        assertFalse(stored(v));
    }

    @Test
    public void xaResourceIsEndedPreparedAndCommitted() throws Exception {
        PGXADataSource xds = new PGXADataSource();
        xds.setServerNames(new String[]{"127.0.0.1"});
        xds.setDatabaseName("streamline");
        xds.setUser("streamline");
        xds.setPassword("streamline");
        XAConnection xc = xds.getXAConnection();
        try {
            BrillienTransaction t = dm.startTransaction();
            t.enlistResource(xc.getXAResource());
            Connection plain = dm.getConnection(false);
            t.enlistConnection(plain);
            String vx = insert(xc.getConnection()), vp = insert(plain);
            dm.closeTransaction(t);
            assertEquals(Status.STATUS_COMMITTED, t.getStatus());
            assertTrue(stored(vx) && stored(vp));
            dm.retrieveConnections();
        } finally {
            xc.close();
        }
    }
}
