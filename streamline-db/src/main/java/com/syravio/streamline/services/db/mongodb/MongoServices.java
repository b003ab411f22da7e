package com.syravio.streamline.services.db.mongodb;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoException;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.structures.collections.InnerList;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * Static helpers that convert between documents and objects through JSON text, and that build
 * query fragments.
 */
public class MongoServices {

	static {
		// Lets documents reach JSON with their ObjectId written as a quoted string.
		JsonServices.getJsoNifiers().put(ObjectId.class, new DBJsonifier());
	}

	// ----------------------------------------------------------------------------------------------
	// MONGOCONTROLER
	// ----------------------------------------------------------------------------------------------

	/**
	 * Relocating the object id and object's attribute from the dbobject into
	 * the object
	 * 
	 * @param classT
	 *            the class reference
	 * @param object
	 *            the object
	 * @return the converted object
	 * @throws StreamLineException
	 */
	public static <T> T get(DBObject object, Class<T> classT) throws StreamLineException {
		// A missing record maps to null, so mapRecord returns null when nothing matches.
		if (object == null)
			return null;
		Map m = object.toMap();
		// Converts by writing the document's map as JSON and parsing it into classT.
		return JsonServices.parseJSON(JsonServices.toJSON(m), classT);
	}

	/**
	 * The inverse function of DB map
	 * 
	 * @param o
	 * @return
	 * @throws StreamLineException
	 */
	public static DBObject to(Object o) throws StreamLineException {
		// The parsed JSON must be a map. An object that serializes to an array or a scalar fails
		// here with ClassCastException.
		Map m = JsonServices.parseJSON(JsonServices.toJSON(o));
		return new BasicDBObject(m);
	}

	/**
	 * The inverse function of DB map
	 * 
	 * @param os
	 * @return
	 * @throws StreamLineException
	 */
	public static List<DBObject> to(List<Object> os) throws StreamLineException {
		// Keeps the input order. An empty list gives an empty list.
		InnerList<DBObject> list = new InnerList<DBObject>();
		for (Object o : os)
			list.add(to(o));
		return list;
	}

	/**
	 * Getting the first record of the collection filtered by the query
	 * 
	 * @param collectionName
	 * @param query
	 * @return
	 */
	public static DBObject getRecord(MongoMediator mediator,
			String collectionName, BasicDBObject query)
			throws StreamLineException {
		DBCollection c = mediator.getCollection(collectionName);
		DBCursor cursor = c.find(query);
		try {
			// Only the first match is returned. The cursor is closed in every case, including when
			// nothing matches.
			if (!cursor.hasNext())
				return null;
			return cursor.next();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Getting a record by field name and id
	 * 
	 * @param collectionName
	 * @param fieldName
	 * @param id
	 * @return
	 * @throws StreamLineException
	 */
	public static DBObject getRecord(MongoMediator mediator,
			String collectionName, String fieldName, String id)
			throws StreamLineException {
		BasicDBObject doc = new BasicDBObject();
		// The id is matched as a String, so a field stored with another type will not match it.
		doc.put(fieldName, id);
		return getRecord(mediator, collectionName, doc);
	}

	/**
	 * Take the result of the getRecord function and transform it into the
	 * corresponding class
	 * 
	 * @param collectionName
	 * @param fieldName
	 * @param id
	 * @param classAttribute
	 * @return
	 * @throws StreamLineException
	 */
	public static <T> T mapRecord(MongoMediator mediator,
			String collectionName, String fieldName, String id,
			Class<T> classAttribute) throws StreamLineException {
		return get(getRecord(mediator, collectionName, fieldName, id),
				classAttribute);
	}

	public static BasicDBList createList(Iterable os) {
		BasicDBList res = new BasicDBList();
		int index = 0;
		for (Object o : os) {
			// BasicDBList keys must be the positions "0", "1", ... in order. For example, three
			// items get the keys "0", "1" and "2".
			res.put(index + "", o);
			index++;
		}
		return res;
	}

	public static BasicDBList createList(Object... os) {
		BasicDBList res = new BasicDBList();
		int index = 0;
		for (Object o : os) {
			res.put(index + "", o);
			index++;
		}
		return res;
	}

	/**
	 * Adding a paging limit to a DBObjet
	 * 
	 * @param query
	 * @param attributeName
	 * @param attributeValue
	 */
	public static <T extends DBObject> T paging(T query, String attributeName,
			Object attributeValue) {
		// Defaults to ascending order, which is a greater-than condition.
		return paging(query, attributeName, 1, attributeValue);
	}

	/**
	 * Upgrading the query to upload the follower items list. Provided the
	 * attributeName is the name of the key, orderDirection is the order
	 * direction, and the attributeValue is the followers last item's value.
	 * 
	 * @param <T>
	 * @param query
	 * @param attributeName
	 * @param orderDirection
	 * @param attributeValue
	 * @return
	 */
	public static <T extends DBObject> T paging(T query, String attributeName,
			int orderDirection, Object attributeValue) {
		// Direction 1 selects values after attributeValue ($gt), and any other number selects
		// values before it ($lt). For example, paging(q, "ts", -1, 500) sets ts to {$lt: 500} and
		// replaces any earlier condition on ts.
		query.put(attributeName, new BasicDBObject(orderDirection == 1 ? "$gt"
				: "$lt", attributeValue));
		return query;
	}

	/**
	 * Collecting the mapped objects from cursor
	 * 
	 * @param <T>
	 * @param cursor
	 * @param type
	 * @return
	 * @throws StreamLineException
	 */

	public static <T> List<T> collectFromCursor(DBCursor cursor, Class<T> type)
			throws StreamLineException {
		InnerList<T> res = new InnerList<T>();
		try {
			for (DBObject dbObject : cursor)
				res.add(MongoServices.get(dbObject, type));
		} catch (MongoException me) {
			// Driver errors are rethrown with the same message. Errors from get propagate
			// unwrapped. The cursor is closed either way.
			throw new StreamLineException(StreamLineException.ERROR_INTERNAL_ERROR,
					me.getMessage());
		} finally {
			cursor.close();
		}
		return res;
	}

}
