/*
 * Wraps a jcouchdb server and one named database for document storage, view queries and
 * design-document loading. newSimpleCouchMediator parses a JSON configuration into a subclass
 * instance and calls timeToRelax. timeToRelax connects to serverAddress, optionally drops the
 * database, creates it, and loads design documents from couchDesignDocumentsPath. server and
 * database are set only by timeToRelax or their setters, so document and view calls depend on it
 * having run. Updates and deletes retry on revision conflicts up to forceWill - 1 times,
 * refetching the current document by class and id.
 */
package com.syravio.streamline.services.db.couchdb;

import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.structures.collections.InnerList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jcouchdb.db.Database;
import org.jcouchdb.db.Options;
import org.jcouchdb.db.ServerImpl;
import org.jcouchdb.document.BaseDocument;
import org.jcouchdb.document.DesignDocument;
import org.jcouchdb.document.ValueRow;
import org.jcouchdb.document.ViewResult;
import org.jcouchdb.exception.DataAccessException;
import org.jcouchdb.exception.UpdateConflictException;
import org.jcouchdb.util.CouchDBUpdater;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide easy access to a small set of functionalities on a couch database layer.
 */
public class SimpleCouchMediator implements CouchMediator {
	protected ServerImpl server;
	protected Database database;
	protected String serverAddress;
	protected String dbName;
	protected boolean cleanAtStartup = false;
	protected String couchDesignDocumentsPath;
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Total attempts for updateDocument and deleteDocument. With 2, a conflict gets one retry;
     * with 1 or less, the first conflict ends in StreamLineException.
     */
    protected int forceWill = 2;

    /**
     * The whole stream is read into a string and parsed as JSON into classReference. The
     * configuration must supply serverAddress, dbName and the design documents path, because
     * timeToRelax uses them at once.
     */
    public static <T extends SimpleCouchMediator> T newSimpleCouchMediator(InputStream config, Class<T> classReference)
			throws IOException, StreamLineException {
		final T cdbServices = JsonServices.parseJSON(IOServices.getStreamAsString(config), classReference);
		cdbServices.timeToRelax();
		return cdbServices;
	}

    public ServerImpl getServer() {
		return server;
	}

    public void setServer(ServerImpl server) {
		this.server = server;
	}

    public Database getDatabase() {
		return database;
	}

    public void setDatabase(Database database) {
		this.database = database;
	}

    public String getServerAddress() {
		return serverAddress;
	}

    public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

    public String getDbName() {
		return dbName;
	}

    public void setDbName(String dbName) {
		this.dbName = dbName;
	}

    public boolean isCleanAtStartup() {
		return cleanAtStartup;
	}

    public void setCleanAtStartup(boolean cleanAtStartup) {
		this.cleanAtStartup = cleanAtStartup;
	}

    public String getCouchDesignDocumentsPath() {
		return couchDesignDocumentsPath;
	}

    public void setCouchDesignDocumentsPath(String couchDesignDocumentsPath) {
		this.couchDesignDocumentsPath = couchDesignDocumentsPath;
	}

    public Logger getLogger() {
		return logger;
	}

    public void setLogger(Logger logger) {
		this.logger = logger;
	}

    /**
	 * update the design documents following given path to the updated couchdb design document folder
	 */
	public void updateDesignDocuments() {
        logger.debug(" Updating design documents...");
		// couchDesignDocumentsPath must be set, since new File(null) throws NullPointerException.
		// An IOException from the update is only logged, so startup continues without the
		// documents.
		final CouchDBUpdater updater = new CouchDBUpdater();
		updater.setDatabase(database);
		updater.setDesignDocumentDir(new File(couchDesignDocumentsPath));

		try {
			final List<DesignDocument> docs = updater.updateDesignDocuments();
			for (DesignDocument dd : docs) {
                logger.debug(" Successful loaded design document: {}", dd);
			}
		} catch (IOException e) {
			logger.error("updateDesignDocuments", e);
		}
	}

	/**
	 * Rub the couch to initiate
	 * @return true if that process completed successfully
	 */
	public boolean timeToRelax() {
		// Each call creates a new server client, replacing any previous one.
		server = new ServerImpl(serverAddress);

        if (cleanAtStartup) {
            logger.debug(" Cleaning CouchDB...");
            // A failed delete is logged at debug level and ignored, so creation below still runs.
            try {
                server.deleteDatabase(dbName);
            } catch (Exception e) {
                logger.debug(" Unsuccessful DB cleaning...");
            }
        }
        logger.debug(" Creating Database:" + dbName);
		server.createDatabase(dbName);
		// The database handle is made only after creation is requested, and design documents are
		// loaded into it next.
		database = new Database(server, dbName);

		updateDesignDocuments();
        System.out.println("Relaxed.");
        logger.debug("Relaxed.");
		// Returns true on every path that does not throw.
		return true;
	}

	/**
	 * Check thereis a couchDB instance under manipulation, if no throw.
	 */
	public void checkDB() throws StreamLineException {
        // Only getDocumentById calls this check before using database.
        if (database == null) {
            throw new StreamLineException("No couch found to repose!");
        }
	}

	/**
	 * Close the couchDB instance under manipulation, if any.
	 * @return true / false depending on the outcome of the operation.
	 */
	public boolean closeCouch() {
		// Returns false only when no database was ever set; otherwise the whole server, not just
		// the database, is shut down.
		if(database == null) {
			return false;
		}
		server.shutDown();
		return true;
	}

	/**
	 * Only UpdateConflictException triggers a retry, storing the caller's document under the
	 * revision fetched again by the same class and id. Other failures propagate.
	 */
	protected boolean innerUpdateDocument(BaseDocument document, int tryCount) throws StreamLineException {
		try {
			database.updateDocument(document);
		} catch (UpdateConflictException ue) {
			// With forceWill 2, tryCount starts at 1. The first conflict copies the stored
			// revision onto the caller's document and retries with 0, and a second conflict throws
			// ERROR_SERVER_DEMAND. A failed refetch propagates from getDocumentById.
			if (tryCount > 0) {
				document.setRevision(getDocumentById(document.getClass(), document.getId()).getRevision());
				return innerUpdateDocument(document, tryCount - 1);
			}
			throw new StreamLineException(StreamLineException.ERROR_SERVER_DEMAND, "Operation need to re-initiated.");
		}
		return true;
	}

	/**
	 * On a 409 conflict, the retry deletes the freshly fetched copy, not the caller's document, so
	 * the caller's object keeps its old revision.
	 */
	protected boolean innerDeleteDocument(BaseDocument document, int tryCount) throws StreamLineException {
		try {
			database.delete(document);
		} catch (DataAccessException ue) {
			// jcouchdb reports a delete conflict as a plain DataAccessException with code 409.
			if (ue.getResponse().getCode() != 409) {
				// Other codes are rethrown unchanged, as the unchecked DataAccessException they
				// are.
				throw ue;
			}
			if (tryCount > 0) {
				return innerDeleteDocument(getDocumentById(document.getClass(), document.getId()), tryCount - 1);
			}
			throw new StreamLineException(StreamLineException.ERROR_SERVER_DEMAND, "Operation need to re-initiated.");
		}
		return true;
	}


	@Override
	public boolean storeDocument(BaseDocument document) throws StreamLineException {
		try {
			// No retry here: a conflict ends at once in the same ERROR_SERVER_DEMAND exception
			// used when retries run out.
			database.createOrUpdateDocument(document);
		} catch (UpdateConflictException ue) {
			throw new StreamLineException(StreamLineException.ERROR_SERVER_DEMAND, "Operation need to re-initiated.");
		}
		return true;
	}

    @Override
    public boolean updateDocument(BaseDocument document) throws StreamLineException {
        return innerUpdateDocument(document, forceWill - 1);
    }

    @Override
	public boolean deleteDocument(BaseDocument document) throws StreamLineException {
		return innerDeleteDocument(document, forceWill - 1);
	}

	@Override
	public <T> List<T> getData(Class<T> type, String function) {
		// Passes null options, leaving the query without extra parameters.
		return getData(type, function, null);
	}

	@Override
	public <T> List<T> getData(Class<T> type, String function, Options options) {
		final List<T> data = new InnerList<T>();
		// The view name is dbName joined directly to function with no separator, so dbName orders
		// and function /all query orders/all. Each row's value is collected in view order.
		final ViewResult<T> view = database.queryView(dbName + function, type, options, null);
		for (ValueRow<T> vr : view.getRows()) {
			data.add(vr.getValue());
		}
		return data;
	}

	@Override
	public <T extends BaseDocument> T getDocumentById(Class<T> classReference, String id) throws StreamLineException {
        logger.debug(" GetDocumentById", classReference, id);
		checkDB();
		try {
			// Any failure, including a missing document, is logged and rethrown as a
			// StreamLineException carrying only the message.
			return database.getDocument(classReference, id);
		} catch(Exception e) {
            logger.error("Document not found.", e);
			throw new StreamLineException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return "SimpleCouchMediator{" +
				"server=" + server +
                ", database=" + database +
                ", serverAddress='" + serverAddress + '\'' +
                ", dbName='" + dbName + '\'' +
                ", cleanAtStartup=" + cleanAtStartup +
                ", couchDesignDocumentsPath='" + couchDesignDocumentsPath + '\'' +
                '}';
	}
}
