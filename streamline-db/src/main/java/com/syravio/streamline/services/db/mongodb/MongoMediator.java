/*
 * Declares a MongoDB access layer. Its settings are a server map from host to port, a database
 * name, a write concern (given as an object or as a constant name) and credentials. Its operations
 * connect, check, close, fetch collections, create indexes, and write and read documents. Most
 * operations come in overloads taking either a collection name (optionally with creation options)
 * or a DBCollection. In SimpleMongoMediator, the name forms resolve the collection and then defer
 * to the DBCollection forms, and every data operation needs a prior successful timeToRelax.
 */
package com.syravio.streamline.services.db.mongodb;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.WriteConcern;
import com.syravio.streamline.services.error.StreamLineException;

import java.util.List;
import java.util.Map;

public interface MongoMediator {

	/**
	 * Keys are host names and values are ports; SimpleMongoMediator turns each entry into one
	 * server address.
	 */
	public Map<String, Long> getServerList();

	public void setServerList(Map<String, Long> serverList);

	public String getDbName();

	public void setDbName(String dbName);

	public WriteConcern getWriteConcerne();

	public void setWriteConcerne(WriteConcern writeConcerne);

	/**
	 * The write concern is exposed as the name of a WriteConcern constant, so it can be set from
	 * plain configuration text.
	 */
	public String getWriteConcerneName();

	public void setWriteConcerneName(String writeConcerneName);

	public String getUsername();

	public void setUsername(String username);

	public String getPassword();

	public void setPassword(String password);

	/**
	 * Opens the connection from the current settings; SimpleMongoMediator returns true on success
	 * and throws StreamLineException otherwise.
	 */
	public boolean timeToRelax() throws StreamLineException;

	public void checkDB() throws StreamLineException;

	public boolean closeMongo();

	public DBCollection getCollection(String name) throws StreamLineException;

	public DBCollection getCollection(String name, DBObject options)
			throws StreamLineException;

	public void createIndexes(DBCollection collection, DBObject keys)
			throws StreamLineException;

	public void createIndexes(DBCollection collection, DBObject keys,
			DBObject options) throws StreamLineException;

	/**
	 * Plain objects are turned into documents by MongoServices.to before being written.
	 */
	public boolean saveObject(String collection, List<Object> dbObjects)
			throws StreamLineException;

	public boolean saveObject(String collection, DBObject options,
			List<Object> dbObjects) throws StreamLineException;

	public boolean saveObject(DBCollection collection, Object... dbObjects)
			throws StreamLineException;

	/**
	 * In SimpleMongoMediator the list forms save each document one by one, while the varargs form
	 * inserts them all in one call.
	 */
	public boolean saveDocument(String collection, List<DBObject> dbObjects)
			throws StreamLineException;

	public boolean saveDocument(String collection, DBObject options,
			List<DBObject> dbObjects) throws StreamLineException;

	public boolean saveDocument(DBCollection collection, DBObject... dbObjects)
			throws StreamLineException;

	public boolean saveDocument(DBCollection collection,
			List<DBObject> dbObjects) throws StreamLineException;

	public boolean instertDocument(String collection, List<DBObject> dbObjects)
			throws StreamLineException;

	public boolean instertDocument(String collection, DBObject options,
			List<DBObject> dbObjects) throws StreamLineException;

	public boolean instertDocument(DBCollection collection,
			DBObject... dbObjects) throws StreamLineException;

	public boolean instertDocument(DBCollection collection,
			List<DBObject> dbObjects) throws StreamLineException;

	public List<DBObject> listDocuments(String collection)
			throws StreamLineException;

	public List<DBObject> listDocuments(String collection, DBObject ref)
			throws StreamLineException;

	public List<DBObject> listDocuments(String collection, DBObject ref,
			DBObject keys) throws StreamLineException;

	/**
	 * Typed forms return each matching document converted into the given class.
	 */
	public <T> List<T> listDocuments(Class<T> classReference, String collection)
			throws StreamLineException;

	public <T> List<T> listDocuments(Class<T> classReference,
			String collection, DBObject ref) throws StreamLineException;

	public <T> List<T> listDocuments(Class<T> classReference,
			String collection, DBObject ref, DBObject keys)
			throws StreamLineException;

	public List<DBObject> listDocuments(DBCollection collection)
			throws StreamLineException;

	public List<DBObject> listDocuments(DBCollection collection, DBObject ref)
			throws StreamLineException;

	public List<DBObject> listDocuments(DBCollection collection, DBObject ref,
			DBObject keys) throws StreamLineException;

	public <T> List<T> listDocuments(Class<T> classReference,
			DBCollection collection) throws StreamLineException;

	public <T> List<T> listDocuments(Class<T> classReference,
			DBCollection collection, DBObject ref) throws StreamLineException;

	public <T> List<T> listDocuments(Class<T> classReference,
			DBCollection collection, DBObject ref, DBObject keys)
			throws StreamLineException;

}
