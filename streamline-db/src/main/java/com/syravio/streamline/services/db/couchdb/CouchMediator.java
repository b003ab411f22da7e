package com.syravio.streamline.services.db.couchdb;

import com.syravio.streamline.services.error.StreamLineException;

import java.util.List;

import org.jcouchdb.db.Database;
import org.jcouchdb.db.Options;
import org.jcouchdb.db.ServerImpl;
import org.jcouchdb.document.BaseDocument;

/**
 * Contract of a CouchDB wrapper. In SimpleCouchMediator, timeToRelax must run before any other
 * data call, since server and database stay null until it does; only getDocumentById checks this
 * through checkDB. updateDocument and deleteDocument retry after an update conflict by fetching
 * the document again by id, while storeDocument fails on the first conflict. Every conflict left
 * unresolved is reported as StreamLineException with code -32010. getData queries the view named
 * by the database name followed by function, so function must bring its own separator.
 * getDocumentById turns any lookup failure into StreamLineException. closeCouch returns false only
 * when no database was opened.
 */
@SuppressWarnings("unchecked")
public interface CouchMediator {
    /**
     * @return Returns the couch server instance
     */
    public ServerImpl getServer();

    /**
     * @return Returns the database instance
     */
    public Database getDatabase();

    /**
     * @return Returns the remote couch server's address
     */
    public String getServerAddress();

    /**
     * Sets the server's address
     * @param serverAddress the server address
     */
    public void setServerAddress(String serverAddress);

    /**
     * @return Returns the database's name
     */
    public String getDbName();

    /**
     * Set the name of database under manipulation
     * @param dbName The new database name
     */
    public void setDbName(String dbName);

    /**
     * @return Returns true if the CleanAtStartup feature is on, false otherwise
     */
    public boolean isCleanAtStartup();

    /**
     * Set the CleanAtStartup to true or false
     * @param cleanAtStartup CleanAtStartup check param
     */
    public void setCleanAtStartup(boolean cleanAtStartup);

    /**
     * @return Returns the couchDB's design document path
     */
    public String getCouchDesignDocumentsPath();

    /**
     * Set couchDB's design document path
     * @param couchDesignDocumentsPath new path to the design documents
     */
    public void setCouchDesignDocumentsPath(String couchDesignDocumentsPath);

    /**
     * update the design documents following The path to the updated couchdb design document folder
     */
    public void updateDesignDocuments();

    /**
     * Rub the couch to initiate
     *
     * @return true if that process completed successfully
     */
    public boolean timeToRelax();

    /**
     * Check thereis a couchDB instance under manipulation, if no throw.
     */
    public void checkDB() throws StreamLineException;

    /**
     * Close the couchDB instance under manipulation, if any.
     *
     * @return true / false depending on the outcome of the operation.
     */
    public boolean closeCouch();

    /**
     * Store an new document to the database
     * @param document the new document to store
     * @return TRUE on success, FALSE otherwise
     * @throws StreamLineException the default exception type for this component
     */
    public boolean storeDocument(BaseDocument document) throws StreamLineException;

    /**
     * Update an existing document to the database
     * @param document updated form the document to store
     * @return TRUE on success, FALSE otherwise
     * @throws StreamLineException the default exception type for this component
     */
    public boolean updateDocument(BaseDocument document) throws StreamLineException;

    /**
     * Delete a document from the repository
     * @param document the document to be deleted.
     * @return TRUE on success, FALSE otherwise
     * @throws StreamLineException the default exception type for this component
     */
    public boolean deleteDocument(BaseDocument document) throws StreamLineException;

    /**
     * fetch data from the repository
     * @param type the data entity type
     * @param function the special fetch function implementation
     * @param <T> data entity type
     * @return a list of data objects of the type supported
     */
    public <T> List<T> getData(Class<T> type, String function) throws StreamLineException;

    /**
     * fetch data from the repository
     * @param type the data entity type
     * @param function the special fetch function implementation
     * @param options the couchdb fetch options
     * @param <T> data entity type
     * @return a list of data objects of the type supported
     */
    public <T> List<T> getData(Class<T> type, String function, Options options) throws StreamLineException;

    /**
     * fetch data (from the repository) by the document id
     * @param classReference the data entity type
     * @param id the document id
     * @param <T> data entity type
     * @return the document found
     * @throws StreamLineException the default exception type for this component
     */
    public <T extends BaseDocument> T getDocumentById(Class<T> classReference, String id) throws StreamLineException;
}
