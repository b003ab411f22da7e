/*
 * Stores JSON-RPC requests as rows in one PostgreSQL table per recipient, and reads or deletes
 * them by their generated queue_id. store probes the table with a count query, creates the table
 * when that probe fails, then inserts the serialized request with the current time. In each SQL
 * template, the table "?" is filled by string replacement with a quoted identifier. Other markers
 * are bound as JDBC parameters, or, for the age window, replaced with literal seconds.
 */
package com.syravio.streamline.web.providers;

import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.services.db.transaction.BrillienTransaction;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.web.DBDataProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.ServletConfig;

public class PgProvider extends DBDataProvider{    
    
/**
 * The serial queue_id column supplies the ids that the insert returns and that the remove methods
 * match.
 */
private final static String CREATE_QUEUE_TABLE="CREATE TABLE ?\n" +
"(\n" +
"  queue_id serial NOT NULL,\n" +
"  message text NOT NULL,\n" +
"  received_date timestamp with time zone NOT NULL,\n" +
"  CONSTRAINT ?_pk PRIMARY KEY (queue_id)\n" +
")\n" +
"WITH (\n" +
"  OIDS=FALSE\n" +
");";    
    
/**
 * Used only as an existence probe: whether it runs matters, not the count.
 */
public final static String IS_QUEUE_EXISTS="SELECT count(*) FROM ?";    
    
/**
 * Once the table marker is replaced, the two remaining markers become JDBC parameters 1 (message)
 * and 2 (timestamp). RETURNING makes the insert yield a result set.
 */
public final static String INSERT_QUEUE_TABLE="INSERT INTO ?\n" +
"(message, received_date)\n" +
"VALUES\n" +
"(?, ?) RETURNING queue_id as id;";     

/**
 * The seconds marker sits inside an SQL string literal, so it cannot be bound and is replaced as
 * text.
 */
public final static String GET_LATEST_MESSAGE="SELECT queue_id, message, received_date FROM ?\n" +
"WHERE received_date > (now() - interval '? second' );";

public final static String REMOVE_MESSAGE="DELETE FROM ?\n" +
"WHERE queue_id = ?;";

  
    /** {@inheritDoc} */
    public PgProvider(ServletConfig config) throws StreamLineException {
        super(config);
    }


    /** {@inheritDoc} */
    public PgProvider(String vendor, String username, String password, String address, String port, String database) throws StreamLineException {
        super(vendor, username, password, address, port, database);
    }    

    /**
     * Lower-cases ASCII A-Z only, doubles any embedded double quote and wraps the result in double
     * quotes; for example Jobs"X becomes "jobs""x".
     */
    private static String quoteIdentifier(String name) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : name.toCharArray()) {
            if (ch >= 'A' && ch <= 'Z') {
                ch = (char) (ch + ('a' - 'A'));
            } else if (ch == '"') {
                sb.append('"');
            }
            sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /**
     * Escapes the quoted name for use as a replaceFirst replacement, where "$" and "\" would
     * otherwise be read as group references.
     */
    private static String tableName(String queue) {
        return Matcher.quoteReplacement(quoteIdentifier(queue));
    }
    
    /**
     * Returns true only if the count query runs. Any exception, including a failed connection,
     * yields false, which leads store to attempt a create.
     */
    protected boolean isQueueTableExists(String queue) throws SQLException{
    	Connection c = null;
        PreparedStatement p = null;    
        try {
        	c = this.getDs().getConnection();
            // String.replace takes its replacement literally, so the plain quoted identifier is
            // enough here.
            p = c.prepareStatement(IS_QUEUE_EXISTS.replace("?", quoteIdentifier(queue)));
            p.executeQuery();
        }catch(Exception e){
        	return false;
        }
        finally {
        	if (p != null) {
        	    p.close();
        	}
        	if (c != null) {
        	    c.close();
        	}    	
        }
    	return true;
    }

    protected void createQueueTable(String queue) throws SQLException{
       	Connection c = null;
        PreparedStatement p = null;
        try {
            c = this.getDs().getConnection();
            // The constraint marker is replaced first, so a "?_pk" inside the inserted table name
            // is never rewritten. For example, queue Jobs gives table "jobs" and constraint
            // "jobs_pk".
            p = c.prepareStatement(CREATE_QUEUE_TABLE.replace("?_pk", quoteIdentifier(queue + "_pk")).replaceFirst("\\?", tableName(queue)));
            System.out.println(""+p.toString());
            p.executeUpdate();
        }finally {
        	if (p != null) {
        	    p.close();
        	}
        	if (c != null) {
        	    c.close();
        	}    	
        }    	
    }   
    
    protected void insertMessage(String queue, String message) throws SQLException, StreamLineException {
       	Connection c = null;
        PreparedStatement p = null;
        try {
        	// Unlike the probe and create paths, this connection is handed back through
        	// retrieveConnection rather than closed.
        	c=this.getConnection(true);
            p = c.prepareStatement(INSERT_QUEUE_TABLE.replaceFirst("\\?", tableName(queue)));
            p.setString(1, message);
            // received_date comes from the JVM clock but is later compared against the database's
            // now().
            p.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            // executeQuery is needed because RETURNING produces a row; the returned id is not
            // read.
            p.executeQuery();
        }finally {
        	if (p != null) {
        	    p.close();
        	}
        	if (c != null) {
        		this.retrieveConnection(c);
        	}        	
        }      
    }
    /** {@inheritDoc} */
    @Override
    public void store(String recipient, JsonRpcRequest request) throws StreamLineException {
        try {
			// Check then create: the table is only created when the probe query failed.
			if(!this.isQueueTableExists(recipient)){
				this.createQueueTable(recipient);
			}	
			this.insertMessage(recipient, JsonServices.toJSON(request));
		} catch (SQLException e) {
			throw new StreamLineException(e);
		}
    }

    /** {@inheritDoc} */
    @Override
    public void remove(String queuename, Long requestId) throws StreamLineException {
    	Connection c = null;
        PreparedStatement p = null;
        try {
        	c=this.getConnection(true);
            p = c.prepareStatement(REMOVE_MESSAGE.replaceFirst("\\?", tableName(queuename)));
            p.setLong(1, requestId);
            p.executeUpdate();
        }catch(SQLException e){
        	throw new StreamLineException(e);
        }finally {
        	if (p != null) {
        	    try {
					p.close();
				} catch (SQLException e1) {
					
				}
        	}
        	if (c != null) {
        		try {
					this.retrieveConnection(c);
				} catch (StreamLineException e) {
					
				}
        	}        	
        }         
    }

    /** {@inheritDoc} */
    @Override
    public void remove(String queuename, Collection<Long> requestIds) throws StreamLineException {
    	Connection c = null;
        PreparedStatement p = null;
        try {
        	// All deletes run on one connection, taken with getConnection(false) and enlisted in
        	// the transaction t.
        	BrillienTransaction t=this.startTransaction();
        	c=this.getConnection(false);
        	t.enlistConnection(c);
            p = c.prepareStatement(REMOVE_MESSAGE.replaceFirst("\\?", tableName(queuename)));            
            // The prepared statement is reused per id; an empty collection runs no delete.
            for(Long id:requestIds){
            	p.setLong(1, id);
                p.executeUpdate();
                p.clearParameters();
            }
            // Any exception, including one from enlisting, is wrapped in StreamLineException.
            this.retrieveConnection(c);
        }catch(Exception e){
        	throw new StreamLineException(e);
        }finally {
        	if (p != null) {
        	    try {
					p.close();
				} catch (SQLException e1) {
					
				}
        	}
        	if (c != null) {
        		try {
					c.close();
				} catch (SQLException e) {
					
				}
        	}        	
        }         
    }

    /** {@inheritDoc} */
    @Override
    public Map<Long, JsonRpcRequest> getUndeliveredRequests(String queuename, long expirationTime) throws StreamLineException {
        HashMap<Long, JsonRpcRequest> requests=new HashMap<Long, JsonRpcRequest>();
        Connection c = null;
        PreparedStatement p = null;
        try{
        	c=this.getConnection(true);
            // The window is cut to whole seconds by integer division: 90500 ms becomes interval
            // '90 second'. It is replaced before the table marker, so the quoted table name is
            // never scanned for it.
            p = c.prepareStatement(GET_LATEST_MESSAGE.replace("'? second'", "'" + (expirationTime/1000) + " second'").replaceFirst("\\?", tableName(queuename)));          
            ResultSet r=p.executeQuery();
            while(r.next()){
            	// Each row's message is parsed back into a JsonRpcRequest and keyed by its
            	// queue_id.
            	requests.put(r.getLong("queue_id"), JsonServices.parseJSON(r.getString("message"), JsonRpcRequest.class));
            }
        }catch(SQLException e){
        	throw new StreamLineException(e);
        }finally {
        	if (p != null) {
        	    try {
					p.close();
				} catch (SQLException e1) {
					
				}
        	}
        	if (c != null) {
        		try {
					this.retrieveConnection(c);
				} catch (StreamLineException e) {
					
				}
        	}        	
        }  
        
        // An empty map means no row in the table is newer than the window.
        return requests;
    }
}
