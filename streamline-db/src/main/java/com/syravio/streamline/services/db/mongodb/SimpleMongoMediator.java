package com.syravio.streamline.services.db.mongodb;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleMongoMediator implements MongoMediator {

	/**
	 * Driver client; null until timeToRelax, and replaced on each later call.
	 */
	protected Mongo mongo;

	/**
	 * Database handle taken from the client; checkDB treats null here as not connected.
	 */
	protected DB database;

	/**
	 * Host to port map; timeToRelax reads each port through intValue.
	 */
	protected Map<String, Long> serverList;

	protected String dbName;

	protected String username;

	protected String password;

	protected Logger logger;

	/**
	 * Applied to the database in timeToRelax, and at once by setWriteConcerneName when a
	 * connection already exists.
	 */
	protected WriteConcern writeConcerne;

	public SimpleMongoMediator() {
		super();

		// The logger is taken for the runtime class, so subclasses log under their own name.
		logger = LoggerFactory.getLogger(getClass());

		// The default server map is built from the local address and port 27017.
		serverList = new InnerMap<String, Long>("127.0.0.1",
				27017L);
		dbName = "test";

		writeConcerne = WriteConcern.FSYNC_SAFE;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#getServerList()
	 */
	@Override
	public Map<String, Long> getServerList() {
		// Returns the held map itself, so edits made through it are used by the next timeToRelax.
		return serverList;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#setServerList(java.util.Map)
	 */
	@Override
	public void setServerList(Map<String, Long> serverList) {
		this.serverList = serverList;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#getDbName()
	 */
	@Override
	public String getDbName() {
		return dbName;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#setDbName(java.lang.String)
	 */
	@Override
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#getWriteConcerne()
	 */
	@Override
	public WriteConcern getWriteConcerne() {
		return writeConcerne;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#setWriteConcerne(com.mongodb.WriteConcern)
	 */
	@Override
	public void setWriteConcerne(WriteConcern writeConcerne) {
		// Unlike setWriteConcerneName, this does not touch an open database; the new concern
		// reaches it only at the next timeToRelax.
		this.writeConcerne = writeConcerne;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#getWriteConcerneName()
	 */
	@Override
	public String getWriteConcerneName() {
		// The name of the WriteConcern constant equal to the current concern, as
		// setWriteConcerneName takes it.
		for (Field f : WriteConcern.class.getFields())
			try {
				// Reads each public field statically and returns the name of the first, in
				// getFields order, whose value equals the current concern; a field that cannot be
				// accessed is skipped.
				if (writeConcerne.equals(f.get(null)))
					return f.getName();
			} catch (IllegalAccessException e) {
			}
		// Reached when no constant matches, for example with a concern built by hand.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#setWriteConcerneName(java.lang.String)
	 */
	@Override
	public void setWriteConcerneName(String writeConcerneName) {
		// Looks the concern up by constant name, the inverse of getWriteConcerneName.
		this.writeConcerne = WriteConcern.valueOf(writeConcerneName);
		// When already connected, the open database is updated so later writes use the new
		// concern.
		if (database != null)
			database.setWriteConcern(writeConcerne);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#getUsername()
	 */
	@Override
	public String getUsername() {
		return username;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#setUsername(java.lang.String)
	 */
	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#getPassword()
	 */
	@Override
	public String getPassword() {
		return password;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#setPassword(java.lang.String)
	 */
	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#timeToRelax()
	 */
	@Override
	public boolean timeToRelax() throws StreamLineException {
		// Only UnknownHostException is wrapped here; other driver failures propagate unchanged.
		try {
			
			List<ServerAddress> addresses = new InnerList();
			// One ServerAddress per map entry; a null port value would fail at intValue.
			for (String s : serverList.keySet())
				addresses.add(new ServerAddress(s, serverList.get(s).intValue()));
			
			// A repeated call closes the previous connection, then opens a new one and replaces
			// mongo and database.
			if (mongo != null)
				mongo.close();
			// All addresses go to a single client in the map's key order.
			mongo = new Mongo(addresses);
			database = mongo.getDB(dbName);
			// The write concern is set before any write can use this database.
			database.setWriteConcern(writeConcerne);
			// Authentication runs only when both username and password are non-null. On failure
			// the exception comes after mongo and database have been replaced, so both stay set.
			if (username != null && password != null
					&& !database.authenticate(username, password.toCharArray()))
				throw new StreamLineException(StreamLineException.ERROR_INTERNAL_ERROR,
						"Authentication failure.");
			// True is returned on every path that does not throw.
			return true;
		} catch (UnknownHostException e) {
			// Raised when an address or the client cannot be resolved; the cause is kept in the
			// new exception.
			throw new StreamLineException(StreamLineException.ERROR_INTERNAL_ERROR,
					"Cannot connect to Mongodb.", e);
		}

	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#checkDB()
	 */
	@Override
	public void checkDB() throws StreamLineException {
		// Only tests that a handle exists; it does not contact the server.
		if (database == null)
			throw new StreamLineException("No mongodb found to repose!");
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#closeMongo()
	 */
	@Override
	public boolean closeMongo() {
		logger.debug("Closing mongo.");
		// False only when no connection was ever opened; the fields are not cleared, so later
		// calls close again and database stays non-null.
		if (mongo == null)
			return false;
		mongo.close();
		return true;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#getCollection(java.lang.String)
	 */
	@Override
	public DBCollection getCollection(String name) throws StreamLineException {
		// Null options mean a missing collection is created with driver defaults.
		return getCollection(name, null);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#getCollection(java.lang.String, com.mongodb.DBObject)
	 */
	@Override
	public DBCollection getCollection(String name, DBObject options)
			throws StreamLineException {
		checkDB();
		// Options only matter when the collection is missing and gets created; an existing
		// collection is returned as is, whatever options are passed.
		return database.collectionExists(name) ? database.getCollection(name)
				: database.createCollection(name, options);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#createIndexes(com.mongodb.DBCollection, com.mongodb.DBObject)
	 */
	@Override
	public void createIndexes(DBCollection collection, DBObject keys)
			throws StreamLineException {
		createIndexes(collection, keys, null);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#createIndexes(com.mongodb.DBCollection, com.mongodb.DBObject, com.mongodb.DBObject)
	 */
	@Override
	public void createIndexes(DBCollection collection, DBObject keys,
			DBObject options) throws StreamLineException {
		logger.debug("createIndexes", new InnerList<Object>(collection, keys,
				options));
		checkDB();
		// The driver overload is chosen by whether options are given.
		if (options == null)
			collection.createIndex(keys);
		else
			collection.createIndex(keys, options);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#saveObject(java.lang.String, java.util.List)
	 */
	@Override
	public boolean saveObject(String collection, List<Object> dbObjects)
			throws StreamLineException {
		// Objects go through the JSON round trip of MongoServices.to, then into the list form of
		// saveDocument, which saves them one by one.
		return saveDocument(getCollection(collection, null),
				MongoServices.to(dbObjects));
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#saveObject(java.lang.String, com.mongodb.DBObject, java.util.List)
	 */
	@Override
	public boolean saveObject(String collection, DBObject options,
			List<Object> dbObjects) throws StreamLineException {
		// As above, but the options are used if the collection has to be created.
		return saveDocument(getCollection(collection, options),
				MongoServices.to(dbObjects));
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#saveObject(com.mongodb.DBCollection, java.lang.Object)
	 */
	@Override
	public boolean saveObject(DBCollection collection, Object... dbObjects)
			throws StreamLineException {
		// The varargs are wrapped so the list conversion applies; the result is saved one by one,
		// not inserted in bulk.
		return saveDocument(collection,
				MongoServices.to(Arrays.asList(dbObjects)));
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#saveDocument(java.lang.String, java.util.List)
	 */
	@Override
	public boolean saveDocument(String collection, List<DBObject> dbObjects)
			throws StreamLineException {
		return saveDocument(getCollection(collection, null), dbObjects);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#saveDocument(java.lang.String, com.mongodb.DBObject, java.util.List)
	 */
	@Override
	public boolean saveDocument(String collection, DBObject options,
			List<DBObject> dbObjects) throws StreamLineException {
		return saveDocument(getCollection(collection, options), dbObjects);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#saveDocument(com.mongodb.DBCollection, com.mongodb.DBObject)
	 */
	@Override
	public boolean saveDocument(DBCollection collection, DBObject... dbObjects)
			throws StreamLineException {
		// This varargs form inserts rather than saves, so documents are always added as new ones.
		logger.debug("saveDocument",
				new InnerList<Object>(collection, dbObjects));
		checkDB();
		// All documents are sent in one insert call.
		collection.insert(dbObjects);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#saveDocument(com.mongodb.DBCollection, java.util.List)
	 */
	@Override
	public boolean saveDocument(DBCollection collection,
			List<DBObject> dbObjects) throws StreamLineException {
		logger.debug("saveDocument",
				new InnerList<Object>(collection, dbObjects));
		checkDB();
		// Each save inserts a document without _id and replaces the stored one with the same _id,
		// one round trip per document. For example, a list of three gives three calls.
		for (DBObject dbObject : dbObjects)
			collection.save(dbObject);

		return true;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#instertDocument(java.lang.String, java.util.List)
	 */
	@Override
	public boolean instertDocument(String collection, List<DBObject> dbObjects)
			throws StreamLineException {
		// Resolves or creates the collection with no options, then inserts the whole list.
		return instertDocument(getCollection(collection, null), dbObjects);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#instertDocument(java.lang.String, com.mongodb.DBObject, java.util.List)
	 */
	@Override
	public boolean instertDocument(String collection, DBObject options,
			List<DBObject> dbObjects) throws StreamLineException {
		return instertDocument(getCollection(collection, options), dbObjects);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#instertDocument(com.mongodb.DBCollection, com.mongodb.DBObject)
	 */
	@Override
	public boolean instertDocument(DBCollection collection,
			DBObject... dbObjects) throws StreamLineException {
		// Same behaviour as the varargs saveDocument: one insert call for all documents.
		logger.debug("instertDocument",
				new InnerList<Object>(collection, dbObjects));
		checkDB();
		collection.insert(dbObjects);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#instertDocument(com.mongodb.DBCollection, java.util.List)
	 */
	@Override
	public boolean instertDocument(DBCollection collection,
			List<DBObject> dbObjects) throws StreamLineException {
		logger.debug("instertDocument",
				new InnerList<Object>(collection, dbObjects));
		checkDB();
		// The whole list goes to the driver in one insert call.
		WriteResult result = collection.insert(dbObjects);
		try {
			// The cached last error is read, but neither its value nor any exception changes the
			// result; whether a failed write throws depends on the write concern.
			if (result.getCachedLastError() != null)
				;
		} catch (Exception e) {
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(java.lang.String)
	 */
	@Override
	public List<DBObject> listDocuments(String collection)
			throws StreamLineException {
		// Null filter and projection select every document.
		return listDocuments(collection, null, null);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(java.lang.String, com.mongodb.DBObject)
	 */
	@Override
	public List<DBObject> listDocuments(String collection, DBObject ref)
			throws StreamLineException {
		return listDocuments(collection, ref, null);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(java.lang.String, com.mongodb.DBObject, com.mongodb.DBObject)
	 */
	@Override
	public List<DBObject> listDocuments(String collection, DBObject ref,
			DBObject keys) throws StreamLineException {
		// Resolving the collection by name creates it when missing, so listing an absent name
		// leaves an empty collection behind.
		logger.debug("listDocuments", new InnerList<Object>(collection, ref,
				keys));
		checkDB();
		// A null ref returns all documents and ignores keys; a ref with null keys filters only;
		// both together filter and project. For example, ref {a:1} with null keys runs find(ref).
		DBCursor cursor = ref == null ? getCollection(collection).find()
				: keys == null ? getCollection(collection, null).find(ref)
						: getCollection(collection, null).find(ref, keys);
		// toArray reads the whole result into memory.
		return cursor.toArray();
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(java.lang.Class, java.lang.String)
	 */
	@Override
	public <T> List<T> listDocuments(Class<T> classReference, String collection)
			throws StreamLineException {
		return listDocuments(classReference, collection, null, null);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(java.lang.Class, java.lang.String, com.mongodb.DBObject)
	 */
	@Override
	public <T> List<T> listDocuments(Class<T> classReference,
			String collection, DBObject ref) throws StreamLineException {
		return listDocuments(classReference, collection, ref, null);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(java.lang.Class, java.lang.String, com.mongodb.DBObject, com.mongodb.DBObject)
	 */
	@Override
	public <T> List<T> listDocuments(Class<T> classReference,
			String collection, DBObject ref, DBObject keys)
			throws StreamLineException {
		logger.debug("listDocuments", new InnerList<Object>(classReference
				.getName(), collection, ref, keys));
		checkDB();
		// The untyped read runs first and reaches checkDB again; each document is then converted
		// through JSON into the target class.
		List<DBObject> objects = listDocuments(collection, ref, keys);
		List<T> documents = new InnerList<T>();
		for (DBObject object : objects)
			documents.add(MongoServices.get(object, classReference));
		return documents;
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(com.mongodb.DBCollection)
	 */
	@Override
	public List<DBObject> listDocuments(DBCollection collection)
			throws StreamLineException {
		// Null filter and projection select every document of the given collection.
		return listDocuments(collection, null, null);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(com.mongodb.DBCollection, com.mongodb.DBObject)
	 */
	@Override
	public List<DBObject> listDocuments(DBCollection collection, DBObject ref)
			throws StreamLineException {
		return listDocuments(collection, ref, null);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(com.mongodb.DBCollection, com.mongodb.DBObject, com.mongodb.DBObject)
	 */
	@Override
	public List<DBObject> listDocuments(DBCollection collection, DBObject ref,
			DBObject keys) throws StreamLineException {
		logger.debug("listDocuments", new InnerList<Object>(collection, ref,
				keys));
		checkDB();
		// Same choice as the name-based form: a null ref ignores keys.
		DBCursor cursor = ref == null ? collection.find() : keys == null ? collection
				.find(ref)
				: collection.find(ref, keys);
		// The whole result is read into memory.
		return cursor.toArray();
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(java.lang.Class, com.mongodb.DBCollection)
	 */
	@Override
	public <T> List<T> listDocuments(Class<T> classReference,
			DBCollection collection) throws StreamLineException {
		return listDocuments(classReference, collection, null, null);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(java.lang.Class, com.mongodb.DBCollection, com.mongodb.DBObject)
	 */
	@Override
	public <T> List<T> listDocuments(Class<T> classReference,
			DBCollection collection, DBObject ref) throws StreamLineException {
		return listDocuments(classReference, collection, ref, null);
	}

	/* (non-Javadoc)
	 * @see com.syravio.streamline.services.db.mongodb.MongoMediator#listDocuments(java.lang.Class, com.mongodb.DBCollection, com.mongodb.DBObject, com.mongodb.DBObject)
	 */
	@Override
	public <T> List<T> listDocuments(Class<T> classReference,
			DBCollection collection, DBObject ref, DBObject keys)
			throws StreamLineException {
		logger.debug("listDocuments", new InnerList<Object>(classReference
				.getName(), collection, ref, keys));
		checkDB();
		// Reads raw documents first, then converts each one with MongoServices.get into the target
		// class.
		List<DBObject> objects = listDocuments(collection, ref, keys);
		List<T> documents = new InnerList<T>();
		for (DBObject object : objects)
			documents.add(MongoServices.get(object, classReference));
		return documents;
	}

	/**
	 * Demo: connects to the default local server and database "mydb", adds the field "almafa" to
	 * each document of "teszt" by saving it, then prints the collection again.
	 */
	public static void main(String[] args) throws StreamLineException {
		SimpleMongoMediator mediator = new SimpleMongoMediator();
		mediator.setDbName("mydb");

		// The connection has to be opened before getCollection, or checkDB throws.
		mediator.timeToRelax();

		DBCollection collection = mediator.getCollection("teszt");
		// The list is fully read by toArray before the loop, so saving inside it does not change
		// what is iterated.
		for (DBObject object : mediator.listDocuments("teszt", null, null)) {
			System.out.println(">>>" + object);
			object.put("almafa", "bizony");
			collection.save(object);
		}

		for (DBObject object : mediator.listDocuments("teszt", null, null))
			System.out.println(">>>" + object);

	}

}
