/*
 * Checks the static helpers of MongoServices against a running MongoDB: conversion between beans
 * and documents, first-record lookups, paging and list queries, and cursor collection with error
 * wrapping. Before each test the mediator opens database "ms_test", drops it and fills collection
 * "f" with five documents n1..n5 whose weight equals their number. After each test the database is
 * dropped again and the connection closed. timeToRelax runs before database is read, as the
 * mediator refuses use before it.
 */
package com.syravio.streamline.services.db.mongodb;

import static com.syravio.streamline.services.db.mongodb.SimpleMongoMediatorTest.doc;
import static org.junit.Assert.*;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.syravio.streamline.services.db.mongodb.SimpleMongoMediatorTest.Fruit;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerList;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Needs a MongoDB (or the stand-in of stubs/mongodb) on 127.0.0.1:27017. */
public class MongoServicesTest {

	SimpleMongoMediator m = new SimpleMongoMediator();
	DBCollection c;

	@Before
	public void open() throws Exception {
		m.setDbName("ms_test");
		m.timeToRelax();
		// Dropping first means documents left by an earlier run cannot change the counts and
		// orders asserted below.
		m.database.dropDatabase();
		c = m.getCollection("f");
		// The paging and $in assertions rely on exactly these five documents, weight i for name
		// "ni".
		for (int i = 1; i <= 5; i++)
			c.insert(doc("name", "n" + i).append("weight", i));
	}

	@After
	public void close() {
		m.database.dropDatabase();
		m.closeMongo();
	}

	/**
	 * Joins names in list order, so expected strings such as "n4n5" also check the sort; an empty
	 * list gives an empty string.
	 */
	private static String names(List<Fruit> fruits) {
		StringBuilder sb = new StringBuilder();
		for (Fruit f : fruits)
			sb.append(f.getName());
		return sb.toString();
	}

	@Test
	public void toAndGetConvertBetweenBeansAndDocuments() throws Exception {
		DBObject d = MongoServices.to(new Fruit("apple", 3));
		assertEquals("apple", d.get("name"));
		assertEquals(3, ((Number) d.get("weight")).intValue());
		// The list mixes a bean and a ready document, and both come out as documents in their
		// original positions.
		List<DBObject> ds = MongoServices.to(new InnerList<Object>(new Fruit("a", 1), doc("name", "b")));
		assertEquals("b", ds.get(1).get("name"));

		// a stored document carries an ObjectId, written as its string
		c.insert(d);
		DBObject stored = c.findOne(doc("name", "apple"));
		Fruit f = MongoServices.get(stored, Fruit.class);
		assertEquals("apple", f.getName());
		assertEquals(3, f.getWeight());
		// getId carries @JSONProperty("_id"), so the stored ObjectId lands in the bean's id in its
		// string form.
		assertEquals(stored.get("_id").toString(), f.getId());
		assertNull(MongoServices.get(null, Fruit.class));
	}

	@Test
	public void getRecordAndMapRecordFindFirstByField() throws Exception {
		assertEquals(4, MongoServices.getRecord(m, "f", "name", "n4").get("weight"));
		// The query matches weights 2 to 5, and the first one returned is expected to be weight 2.
		assertEquals(2, MongoServices.getRecord(m, "f", doc("weight", doc("$gt", 1))).get("weight"));
		assertNull(MongoServices.getRecord(m, "f", "name", "none"));
		// the id is matched as a string
		assertNull(MongoServices.getRecord(m, "f", "weight", "4"));
		assertEquals(4, MongoServices.mapRecord(m, "f", "name", "n4", Fruit.class).getWeight());
		assertNull(MongoServices.mapRecord(m, "f", "name", "none", Fruit.class));
	}

	@Test
	public void pagingAndListsBuildQueries() throws Exception {
		DBObject sort = doc("weight", 1);
		// Without a direction the call keeps weights above 3, giving n4 and n5 under the ascending
		// sort.
		BasicDBObject q = MongoServices.paging(new BasicDBObject(), "weight", 3);
		assertEquals("n4n5", names(MongoServices.collectFromCursor(c.find(q).sort(sort), Fruit.class)));
		// another direction replaces the earlier condition
		MongoServices.paging(q, "weight", -1, 3);
		// With -1 the same query keeps weights below 3; if the earlier "above 3" condition were
		// kept too, nothing would match.
		assertEquals("n1n2", names(MongoServices.collectFromCursor(c.find(q).sort(sort), Fruit.class)));

		BasicDBList l = MongoServices.createList(new InnerList<Object>("n2", "n5"));
		assertEquals("n5", l.get(1));
		assertEquals(l, MongoServices.createList("n2", "n5"));
		List<Fruit> in = MongoServices.collectFromCursor(c.find(doc("name", doc("$in", l))).sort(sort), Fruit.class);
		assertEquals("n2n5", names(in));
	}

	@Test
	public void collectFromCursorWrapsDriverErrors() {
		try {
			// The server rejects the unknown operator when the cursor is read, and
			// collectFromCursor turns that into a StreamLineException with -32603, the JSON-RPC
			// internal error code.
			MongoServices.collectFromCursor(c.find(doc("name", doc("$nosuch", 1))), Fruit.class);
			fail();
		} catch (StreamLineException e) {
			assertEquals(-32603, e.getErrorCode());
		}
	}
}
