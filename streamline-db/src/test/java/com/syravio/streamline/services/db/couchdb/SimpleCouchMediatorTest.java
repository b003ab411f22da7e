/*
 * Exercises SimpleCouchMediator against a CouchDB test server. It opens the mediator from a JSON
 * config, loads map views from a folder of design files, stores, reads, updates and deletes
 * documents, handles stale revisions, and reopens with or without a clean start. setUp writes the
 * view all into a temporary design folder and opens a clean mediator, and tearDown closes it, so
 * each test starts from an empty database.
 */
package com.syravio.streamline.services.db.couchdb;

import com.syravio.streamline.services.error.StreamLineException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jcouchdb.document.BaseDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Needs the CouchDB stand-in of stubs/couchdb on 127.0.0.1:5984 (stubs/couchdb/start.sh).
 */
public class SimpleCouchMediatorTest {
    /**
     * Used both as the database name in the config and as the name of the subfolder that holds the
     * view files.
     */
    private static final String DB = "mediator_test";

    /**
     * BaseDocument supplies the id and revision that the mediator fills in and that the tests
     * read.
     */
    public static class Item extends BaseDocument {
        private String name;

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File designDir;
    private SimpleCouchMediator couch;

    @Before
    public void setUp() throws Exception {
        designDir = tmp.newFolder("design");
        // Emits each document that has a name, keyed by that name, so rows come back ordered by
        // name.
        view("all", "function(doc) { if (doc.name) emit(doc.name, doc); }");
        couch = open(true);
    }

    @After
    public void tearDown() {
        couch.closeCouch();
    }

    /**
     * Each view is a file named after it with the .map.js suffix, inside a subfolder named after
     * the database.
     */
    private void view(String name, String map) throws Exception {
        final File dir = new File(designDir, DB);
        dir.mkdirs();
        Files.writeString(new File(dir, name + ".map.js").toPath(), map);
    }

    private SimpleCouchMediator open(boolean clean) throws Exception {
        final String config = "{\"serverAddress\":\"127.0.0.1\",\"dbName\":\"" + DB + "\",\"cleanAtStartup\":" + clean
                + ",\"couchDesignDocumentsPath\":\"" + designDir.getPath().replace("\\", "\\\\") + "\"}";
        return SimpleCouchMediator.newSimpleCouchMediator(
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), SimpleCouchMediator.class);
    }

    private Item item(String name) throws StreamLineException {
        final Item item = new Item();
        item.setName(name);
        // storeDocument must report success; the id it sets on the item is what callers read next.
        assertTrue(couch.storeDocument(item));
        return item;
    }

    @Test
    public void opensFromConfigAndServesViewsAndDocuments() throws Exception {
        assertEquals(DB, couch.getDbName());
        assertTrue(couch.isCleanAtStartup());
        assertEquals(designDir.getPath(), couch.getCouchDesignDocumentsPath());

        final Item a = item("a");
        item("b");
        assertNotNull(a.getId());
        assertEquals("a", couch.getDocumentById(Item.class, a.getId()).getName());
        final List<Item> all = couch.getData(Item.class, "/all");
        assertEquals(2, all.size());
        // With keys a and b the rows are ordered a then b, so the second row is b.
        assertEquals("b", all.get(1).getName());

        // a view added to the folder afterwards is loaded by updateDesignDocuments
        view("names", "function(doc) { if (doc.name) emit(doc.name, doc.name.toUpperCase()); }");
        couch.updateDesignDocuments();
        // The new view emits upper-cased names, so the two rows are "A" and "B".
        assertEquals(List.of("A", "B"), couch.getData(String.class, "/names"));

        a.setName("a2");
        assertTrue(couch.updateDocument(a));
        assertEquals("a2", couch.getDocumentById(Item.class, a.getId()).getName());
        assertTrue(couch.deleteDocument(a));
        // After deletion, fetching the id throws instead of returning null.
        assertThrows(StreamLineException.class, () -> couch.getDocumentById(Item.class, a.getId()));
        assertEquals(1, couch.getData(Item.class, "/all").size());
    }

    @Test
    public void reopeningKeepsDataUnlessCleanAtStartup() throws Exception {
        final String id = item("kept").getId();
        couch.closeCouch();
        // Reopening without cleanAtStartup keeps the stored document; reopening with it set
        // empties the database.
        couch = open(false);
        assertEquals("kept", couch.getDocumentById(Item.class, id).getName());
        couch.closeCouch();
        couch = open(true);
        assertThrows(StreamLineException.class, () -> couch.getDocumentById(Item.class, id));
        assertTrue(couch.getData(Item.class, "/all").isEmpty());
    }

    @Test
    public void staleRevisions() throws Exception {
        final String id = item("first").getId();
        final Item fresh = couch.getDocumentById(Item.class, id);
        final Item stale = couch.getDocumentById(Item.class, id);
        fresh.setName("second");
        assertTrue(couch.updateDocument(fresh));

        // store does not retry
        StreamLineException e = assertThrows(StreamLineException.class, () -> couch.storeDocument(stale));
        assertEquals(StreamLineException.ERROR_SERVER_DEMAND, e.getErrorCode());

        // With forceWill at 1 the stale update fails with the same code; with it at 2 the stale
        // delete below succeeds.
        couch.forceWill = 1;
        e = assertThrows(StreamLineException.class, () -> couch.updateDocument(stale));
        assertEquals(StreamLineException.ERROR_SERVER_DEMAND, e.getErrorCode());
        couch.forceWill = 2;

        // delete retries too
        assertTrue(couch.deleteDocument(stale));
        assertThrows(StreamLineException.class, () -> couch.getDocumentById(Item.class, id));
    }

    @Test
    public void updateAfterConflictStoresCallersChange() throws Exception {
        // Both copies hold revision 1. fresh is saved first, moving the server to revision 2; the
        // stale copy's update still stores its own name and ends at revision 3, so the caller's
        // change is kept after the conflict.
        final String id = item("apple qty 7").getId();
        final Item stale = couch.getDocumentById(Item.class, id);
        final Item fresh = couch.getDocumentById(Item.class, id);
        assertTrue(couch.updateDocument(fresh));
        stale.setName("apple qty 9");
        assertTrue(couch.updateDocument(stale));
        final Item now = couch.getDocumentById(Item.class, id);
        assertEquals("apple qty 9", now.getName());
        assertTrue(now.getRevision().startsWith("3-"));
    }

    @Test
    public void unopenedAndClosed() throws Exception {
        // A mediator made without a config has no database: checkDB and reads throw, and
        // closeCouch returns false.
        final SimpleCouchMediator unopened = new SimpleCouchMediator();
        assertThrows(StreamLineException.class, unopened::checkDB);
        assertThrows(StreamLineException.class, () -> unopened.getDocumentById(Item.class, "x"));
        assertFalse(unopened.closeCouch());

        couch.checkDB();
        assertTrue(couch.closeCouch());
        // Closing the mediator also shuts down its server object.
        assertTrue(couch.getServer().isShutdown());
    }
}
