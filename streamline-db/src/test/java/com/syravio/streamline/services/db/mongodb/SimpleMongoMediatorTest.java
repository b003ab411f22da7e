/*
 * Exercises SimpleMongoMediator on a running MongoDB: opening and closing, creating collections
 * and indexes, the save, insert and list variants for documents and beans, the write concern
 * setting and the main method. Each test opens database "smm_test" through timeToRelax, which must
 * report success, and drops it before and after. Fruit and doc are shared with MongoServicesTest,
 * where they serve as the bean and document builders.
 */
package com.syravio.streamline.services.db.mongodb;

import static org.junit.Assert.*;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoException;
import com.mongodb.WriteConcern;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerList;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.svenson.JSONProperty;

/** Needs a MongoDB (or the stand-in of stubs/mongodb) on 127.0.0.1:27017. */
public class SimpleMongoMediatorTest {

	/**
	 * Mapping bean: the public no-argument constructor and the setters let documents be turned
	 * into Fruit, and getId maps to the _id field.
	 */
	public static class Fruit {
		private String id, name;
		private int weight;

		public Fruit() {
		}

		Fruit(String name, int weight) {
			this.name = name;
			this.weight = weight;
		}

		@JSONProperty("_id")
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getWeight() { return weight; }
		public void setWeight(int weight) { this.weight = weight; }
	}

	/**
	 * Builds a one-field document; callers chain append for more fields.
	 */
	static BasicDBObject doc(String k, Object v) {
		return new BasicDBObject(k, v);
	}

	SimpleMongoMediator m = new SimpleMongoMediator();

	@Before
	public void open() throws Exception {
		m.setDbName("smm_test");
		assertTrue(m.timeToRelax());
		m.database.dropDatabase();
	}

	@After
	public void close() {
		m.database.dropDatabase();
		m.closeMongo();
	}

	@Test
	public void checkDbNeedsTimeToRelaxAndCloseTellsIfOpen() throws Exception {
		// A mediator that never had timeToRelax fails checkDB, and closeMongo reports false; after
		// opening, checkDB passes and closeMongo reports true.
		SimpleMongoMediator fresh = new SimpleMongoMediator();
		try {
			fresh.checkDB();
			fail();
		} catch (StreamLineException expected) {
		}
		assertFalse(fresh.closeMongo());
		fresh.timeToRelax();
		fresh.checkDB();
		assertTrue(fresh.closeMongo());
	}

	@Test
	public void getCollectionCreatesMissingOneAndIndexesApply() throws Exception {
		// with null options the driver only creates the collection on its first write
		assertFalse(m.database.collectionExists("c"));
		// Passing an options object makes the collection exist at once, unlike the null-options
		// case above.
		DBCollection c = m.getCollection("c", new BasicDBObject());
		assertTrue(m.database.collectionExists("c"));
		// an existing one is not created again (that would fail)
		assertEquals("c", m.getCollection("c", new BasicDBObject()).getName());
		// Only the second call passes options, so index b is unique and index a is not.
		m.createIndexes(c, doc("a", 1));
		m.createIndexes(c, doc("b", 1), doc("unique", true));
		List<DBObject> idx = c.getIndexInfo();
		// There are three indexes: the default one on _id, then a, then b in creation order, so
		// position 2 holds b.
		assertEquals(3, idx.size());
		assertEquals(doc("b", 1), idx.get(2).get("key"));
		m.instertDocument(c, doc("b", 1));
		try {
			// The same value for the unique b index makes this second insert fail.
			m.instertDocument(c, doc("b", 1));
			fail("unique option ignored");
		} catch (MongoException expected) {
		}
	}

	@Test
	public void savesInsertsAndLists() throws Exception {
		// Five fruits go in through four entry points: a list holding a bean and a document, a
		// single bean, a list of documents and a single document.
		m.saveObject("f", new InnerList<Object>(new Fruit("apple", 3), doc("name", "pear").append("weight", 5)));
		DBCollection c = m.getCollection("f");
		m.saveObject(c, new Fruit("plum", 1));
		m.instertDocument("f", new InnerList<DBObject>(doc("name", "fig").append("weight", 2)));
		m.instertDocument(c, doc("name", "kiwi").append("weight", 4));
		assertEquals(5, m.listDocuments("f").size());

		// saveDocument with a list replaces the document with the same _id
		DBObject apple = m.listDocuments("f", doc("name", "apple")).get(0);
		// The fetched document keeps its _id, so saving it below updates apple instead of adding
		// another copy.
		apple.put("weight", 30);
		// apple is replaced and lime is new, which brings the count from 5 to 6.
		m.saveDocument("f", new InnerList<DBObject>(apple, doc("name", "lime").append("weight", 6)));
		assertEquals(6, c.count());
		assertEquals(30, m.listDocuments(c, doc("name", "apple")).get(0).get("weight"));
		// the varargs form inserts, so an existing _id is refused
		try {
			m.saveDocument(c, apple);
			fail();
		} catch (MongoException expected) {
		}

		// The third argument is a field selection: only weight and _id come back, so name is
		// absent.
		DBObject kept = m.listDocuments("f", doc("name", "kiwi"), doc("weight", 1)).get(0);
		assertEquals(4, kept.get("weight"));
		assertFalse(kept.containsField("name"));

		List<Fruit> all = m.listDocuments(Fruit.class, "f");
		assertEquals(6, all.size());
		Fruit pear = m.listDocuments(Fruit.class, c, doc("name", "pear")).get(0);
		assertEquals(5, pear.getWeight());
		assertEquals(m.listDocuments(c, doc("name", "pear")).get(0).get("_id").toString(), pear.getId());
		// With the same selection the bean gets weight 2 and no name.
		Fruit fig = m.listDocuments(Fruit.class, "f", doc("name", "fig"), doc("weight", 1)).get(0);
		assertEquals(2, fig.getWeight());
		assertNull(fig.getName());
	}

	@Test
	public void saveObjectVarargsKeepsEqualObjects() throws Exception {
		// Two equal maps still give two documents; nothing is merged on equal content.
		m.saveObject(m.getCollection("bars_kiwi"), Map.of("name", "kiwi"), Map.of("name", "kiwi"));
		assertEquals(2, m.listDocuments("bars_kiwi").size());
	}

	@Test
	public void writeConcernNameAppliesToOpenDatabase() throws Exception {
		// Setting the current name again applies it to the open database, and the default name
		// stands for FSYNC_SAFE.
		m.setWriteConcerneName(m.getWriteConcerneName());
		assertEquals(WriteConcern.FSYNC_SAFE, m.database.getWriteConcern());
		// The name is resolved to the WriteConcern constant and pushed to the database that is
		// already open.
		m.setWriteConcerneName("MAJORITY");
		assertEquals(WriteConcern.MAJORITY, m.getWriteConcerne());
		assertEquals(WriteConcern.MAJORITY, m.database.getWriteConcern());
		assertEquals("MAJORITY", m.getWriteConcerneName());
		m.instertDocument(m.getCollection("w"), doc("x", 1));
		assertEquals(1, m.listDocuments("w").size());
	}

	@Test
	public void mainAddsFieldToEveryDocumentOfTeszt() throws Exception {
		// main works on collection "teszt" of database "mydb", so the test prepares two documents
		// there on its own mediator and removes the database afterwards.
		SimpleMongoMediator mydb = new SimpleMongoMediator();
		mydb.setDbName("mydb");
		mydb.timeToRelax();
		mydb.database.dropDatabase();
		mydb.instertDocument("teszt", new InnerList<DBObject>(doc("n", 1), doc("n", 2)));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the test can read what main prints; finally
		// restores it even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			SimpleMongoMediator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Four lines for the two documents: the first starts with ">>>" and shows n 1 without the
		// new field, the last shows n 2 with it.
		String[] lines = buf.toString().trim().split("\\R");
		assertEquals(4, lines.length);
		assertTrue(lines[0].startsWith(">>>") && lines[0].contains("\"n\" : 1") && !lines[0].contains("almafa"));
		assertTrue(lines[3].contains("\"n\" : 2") && lines[3].contains("\"almafa\" : \"bizony\""));
		// Both documents now carry the field, so main updated every document in the collection.
		assertEquals(2, mydb.listDocuments("teszt", doc("almafa", "bizony")).size());
		mydb.database.dropDatabase();
		mydb.closeMongo();
	}
}
