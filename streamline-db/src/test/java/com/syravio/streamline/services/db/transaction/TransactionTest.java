/*
 * Runs BrillienTransaction, obtained from SimpleDBMediator, against PostgreSQL. Plain JDBC
 * connections enlisted together commit or roll back as one, real PostgreSQL XA resources are
 * ended, prepared and committed, a delisted resource can join again, a read-only vote skips
 * commit, and a failing XA commit gives a mixed outcome. All tests share one static mediator and
 * the table tx_test_rows, created once. Each row holds a fresh UUID, so stored can tell from a
 * count alone whether that row became visible, with no cleanup between tests or runs.
 */
package com.syravio.streamline.services.db.transaction;

import static org.junit.Assert.*;

import com.syravio.streamline.services.db.DBServices;
import com.syravio.streamline.services.db.SimpleDBMediator;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import javax.sql.XAConnection;
import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.xa.PGXADataSource;

/** Needs the PostgreSQL server that .ci/postgres.sh starts, with prepared transactions enabled. */
public class TransactionTest {

    /**
     * Static so that setUp, which runs before any test instance exists, can prepare it for every
     * test.
     */
    static SimpleDBMediator dm = new SimpleDBMediator("PostgreSQL", "streamline", "streamline", "127.0.0.1", null, "streamline");

    @BeforeClass
    public static void setUp() throws Exception {
        // Builds the data source that getDs returns below.
        DBServices.getDataSource(dm);
        try (Connection c = dm.getDs().getConnection()) {
            // IF NOT EXISTS lets the suite rerun on the same database; rows are never deleted.
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS tx_test_rows (v text)");
        }
    }

    /**
     * Writes through the given connection, so the row stays invisible to others until that
     * connection commits.
     */
    static String insert(Connection c) throws SQLException {
        String v = UUID.randomUUID().toString();
        try (PreparedStatement p = c.prepareStatement("INSERT INTO tx_test_rows (v) VALUES (?)")) {
            p.setString(1, v);
            p.executeUpdate();
        }
        return v;
    }

    /**
     * Reads through a separate connection, so only committed rows count; the UUID makes the
     * expected count exactly 1.
     */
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
        // false leaves auto-commit off, so the inserts wait for the transaction.
        Connection a = dm.getConnection(false), b = dm.getConnection(false);
        t.enlistConnection(a);
        t.enlistConnection(b);
        String va = insert(a), vb = insert(b);
        // Before the transaction closes, the row cannot be seen from another connection.
        assertFalse(stored(va));
        // closeTransaction commits both enlisted connections, so both rows become visible
        // together.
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
        // The failure on the first enlisted connection is reported as RollbackException, and good,
        // not yet committed, is rolled back.
        assertThrows(RollbackException.class, t::commit);
        assertEquals(Status.STATUS_ROLLEDBACK, t.getStatus());
        dm.retrieveConnections(); // commits what was not rolled back
        // good was rolled back before retrieveConnections ran, so its row never appears.
        assertFalse(stored(v));
    }

    /**
     * Builds an XA connection directly from the PostgreSQL driver, using the same server, database
     * and user as the mediator.
     */
    static XAConnection xaConnection() throws SQLException {
        PGXADataSource xds = new PGXADataSource();
        xds.setServerNames(new String[]{"127.0.0.1"});
        xds.setDatabaseName("streamline");
        xds.setUser("streamline");
        xds.setPassword("streamline");
        return xds.getXAConnection();
    }

    /** A resource that votes as given in prepare and whose commit fails. */
    static XAResource voting(int vote) {
        // Dynamic proxy: commit throws XAER_NOTA, prepare returns the given vote, boolean methods
        // such as isSameRM answer true only for the proxy itself, and any other method returns
        // null.
        return (XAResource) Proxy.newProxyInstance(XAResource.class.getClassLoader(), new Class[]{XAResource.class}, (p, m, a) -> {
            if (m.getName().equals("commit")) throw new XAException(XAException.XAER_NOTA);
            return m.getName().equals("prepare") ? vote : m.getReturnType() == boolean.class ? p == a[0] : null;
        });
    }

    @Test
    public void xaResourceIsEndedPreparedAndCommitted() throws Exception {
        XAConnection xc = xaConnection();
        try {
            BrillienTransaction t = dm.startTransaction();
            // The real XA resource and a plain connection share one transaction, and the row
            // written through xc.getConnection belongs to the XA branch.
            t.enlistResource(xc.getXAResource());
            Connection plain = dm.getConnection(false);
            t.enlistConnection(plain);
            String vx = insert(xc.getConnection()), vp = insert(plain);
            // Closing runs end, prepare and commit on the XA branch and commits the plain
            // connection, so both rows appear.
            dm.closeTransaction(t);
            assertEquals(Status.STATUS_COMMITTED, t.getStatus());
            assertTrue(stored(vx) && stored(vp));
            dm.retrieveConnections();
        } finally {
            xc.close();
        }
    }

    @Test
    public void delistedResourceJoinsAgainAndCommits() throws Exception {
        XAConnection xc = xaConnection();
        try {
            BrillienTransaction t = dm.startTransaction();
            XAResource xa = xc.getXAResource();
            Connection c = xc.getConnection();
            t.enlistResource(xa);
            String v1 = insert(c);
            // TMSUCCESS ends the branch for now; enlisting the same resource again brings it back,
            // and one commit then stores both rows.
            assertTrue(t.delistResource(xa, XAResource.TMSUCCESS));
            t.enlistResource(xa);
            String v2 = insert(c);
            t.commit();
            assertTrue(stored(v1) && stored(v2));
        } finally {
            xc.close();
        }
    }

    @Test
    public void readOnlyVoteIsNotCommitted() throws Exception {
        BrillienTransaction t = dm.startTransaction();
        // A resource voting XA_RDONLY is left out of the commit phase; if commit were called, its
        // XAER_NOTA would keep the transaction from ending committed.
        t.enlistResource(voting(XAResource.XA_RDONLY));
        Connection plain = dm.getConnection(false);
        t.enlistConnection(plain);
        String v = insert(plain);
        dm.closeTransaction(t);
        assertEquals(Status.STATUS_COMMITTED, t.getStatus());
        assertTrue(stored(v));
        dm.retrieveConnections();
    }

    @Test
    public void failedXaCommitLeavesTheOthersCommitted() throws Exception {
        XAConnection xc = xaConnection();
        try {
            BrillienTransaction t = dm.startTransaction();
            // This resource votes XA_OK, so commit is called on it and throws; the real XA
            // resource and the plain connection still commit, and the split outcome is reported as
            // HeuristicMixedException.
            t.enlistResource(voting(XAResource.XA_OK));
            t.enlistResource(xc.getXAResource());
            Connection plain = dm.getConnection(false);
            t.enlistConnection(plain);
            String vx = insert(xc.getConnection()), vp = insert(plain);
            assertThrows(HeuristicMixedException.class, t::commit);
            assertTrue(stored(vx) && stored(vp));
            dm.retrieveConnections();
        } finally {
            xc.close();
        }
    }
}
