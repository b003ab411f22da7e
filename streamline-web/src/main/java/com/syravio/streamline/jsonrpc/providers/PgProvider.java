/*
 * Keeps JSON-RPC requests as rows in one PostgreSQL table per recipient, and reads back recent
 * ones or deletes them by queue id. store() probes for the recipient's table, creates it if the
 * probe fails, then inserts the serialized request stamped with the current time. Table names are
 * spliced into the SQL templates as text in place of a literal '?', only after passing the
 * QUEUE_NAME check; the remaining marks are bound as JDBC parameters.
 */
package com.syravio.streamline.jsonrpc.providers;

import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.jsonrpc.DBDataProvider;
import com.syravio.streamline.services.db.transaction.BrillienTransaction;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;

public class PgProvider extends DBDataProvider {

	/**
	 * Every '?' becomes the queue name, including the one in the constraint, so queue 'orders'
	 * gets constraint 'orders_pk'.
	 */
	private static final String CREATE_QUEUE_TABLE = "CREATE TABLE ?\n"
			+ "(\n"
			+ "  queue_id serial NOT NULL,\n"
			+ "  message text NOT NULL,\n"
			+ "  received_date timestamp with time zone NOT NULL,\n"
			+ "  CONSTRAINT ?_pk PRIMARY KEY (queue_id)\n"
			+ ")\n"
			+ "WITH (\n"
			+ "  OIDS=FALSE\n"
			+ ");"; 
	
	public static final String IS_QUEUE_EXISTS = "SELECT count(*) FROM ?";
	
	/**
	 * Only the first '?' is the table name; the other two remain JDBC parameters for the message
	 * text and received time.
	 */
	public static final String INSERT_QUEUE_TABLE = "INSERT INTO ?\n"
			+ "(message, received_date)\n"
			+ "VALUES\n"
			+ "(?, ?) RETURNING queue_id as id;";

	/**
	 * Both marks are replaced as text, first the table name and then the window in seconds,
	 * because the second one sits inside a quoted interval literal.
	 */
	public static final String GET_LATEST_MESSAGE = "SELECT queue_id, message, received_date FROM ?\n"
			+ "WHERE received_date > (now() - interval '? second' );";
	
	public static final String REMOVE_MESSAGE = "DELETE FROM ?\n"
			+ "WHERE queue_id = ?;";

	/**
	 * A letter or underscore, then letters, digits or underscores: 'orders_2' passes, while
	 * '2orders' or 'a-b' is rejected.
	 */
	private static final Pattern QUEUE_NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*");

	/**
	 * Null or a non-matching name throws SQLException.
	 */
	private static String tableName(String queue) throws SQLException {
		if (queue == null || !QUEUE_NAME.matcher(queue).matches())
			throw new SQLException("Invalid queue name: " + queue);
		return queue;
	}

	public PgProvider(ServletConfig config) throws StreamLineException {
		super(config);
	}
	
	public PgProvider(String vendor, String username, String password, String address, String port, String database)
	throws StreamLineException  {
		super(vendor, username, password, address, port, database);
	}

	/**
	 * Counts as existing when a count query on the table runs without error; any failure, a
	 * rejected name included, reports false, so store() then tries to create the table and a bad
	 * name throws there.
	 */
	protected boolean isQueueTableExists(String queue) throws SQLException {
		Connection connection = null;
		PreparedStatement statement = null;
		try { 
			connection = getDs().getConnection(); 
			statement = connection.prepareStatement(IS_QUEUE_EXISTS.replace("?", tableName(queue)));
			statement.executeQuery();
			return true;
		} catch (Exception exc) {
			return false;
		} finally {
			if (statement!=null) statement.close();
			if (connection!=null) connection.close();
		}
	}
	
	protected void createQueueTable(String queue) throws SQLException { 
		Connection connection = null;
		PreparedStatement statement = null;
		try { 
			connection = getDs().getConnection(); 
			statement = connection.prepareStatement(CREATE_QUEUE_TABLE.replaceAll("\\?", tableName(queue)));
			System.out.println(""+statement.toString());
			statement.executeUpdate();
		} finally {
			if (statement!=null) statement.close();
			if (connection!=null) connection.close();
		}
	}
	
	/**
	 * executeQuery suits the RETURNING clause, which yields a row; the connection is handed back
	 * via retrieveConnection, not closed.
	 */
	protected void insertMessage(String queue, String message) throws SQLException, StreamLineException { 
		Connection connection = null;
		PreparedStatement statement = null;
		try { 
			connection = getConnection(true); 
			statement = connection.prepareStatement(
					PgProvider.INSERT_QUEUE_TABLE.replaceFirst("\\?", tableName(queue)));
			statement.setString(1, message);
			statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			statement.executeQuery();
		} finally {
			if (statement!=null) statement.close();
			if (connection!=null) retrieveConnection(connection);
		}
	}
	
	@Override
	public void store(String recipient, JsonRpcRequest request)
			throws StreamLineException {
		try {
			if (!isQueueTableExists(recipient)) {
				createQueueTable(recipient);
			}
			insertMessage(recipient, JsonServices.toJSON(request));
		} catch (SQLException exc) {
			throw new StreamLineException(exc);
		}
	
	}

	@Override
	public void remove(String queuename, Long requestId)
			throws StreamLineException {
		Connection connection = null;
		PreparedStatement statement = null;
		try { 
			connection = getConnection(true); 
			statement = connection.prepareStatement(REMOVE_MESSAGE.replaceFirst("\\?", tableName(queuename)));
			statement.setLong(1, requestId);
			statement.executeUpdate();
		} catch (SQLException exc) {
			throw new StreamLineException(exc);
		} finally {
			if (statement != null)
				try {statement.close();} catch (SQLException exc) { }
			if (connection != null)
				try { retrieveConnection(connection); } catch (StreamLineException exc) { }
		}
	}
	
	/**
	 * All deletes share one connection from getConnection(false), enlisted in the transaction from
	 * startTransaction(), and one statement whose parameters are cleared between ids. An empty
	 * collection deletes nothing; a null id fails unboxing and is wrapped like any other error.
	 */
	@Override
	public void remove(String queuename, Collection<Long> requestIds) throws StreamLineException {
		Connection connection = null;
		PreparedStatement statement = null;
		try { 
			BrillienTransaction transaction = startTransaction();
			connection = getConnection(false);
			transaction.enlistConnection(connection);
			statement = connection.prepareStatement(REMOVE_MESSAGE.replaceFirst("\\?", tableName(queuename)));
			for (Long id : requestIds) {
				statement.setLong(1, id);
				statement.executeUpdate();
				statement.clearParameters();
			}
			retrieveConnection(connection);
		} catch (Exception exc) {
			throw new StreamLineException(exc);
		} finally {
			if (statement != null) try { statement.close(); } catch (SQLException exc) { }
			if (connection != null) try { connection.close(); } catch (SQLException exc) { }
		}
	}	
	
	
	/**
	 * Returns requests received within the last expirationTime milliseconds, keyed by queue_id;
	 * the value is cut to whole seconds, so 90500 gives a 90 second window.
	 */
	@Override
	public Map<Long, JsonRpcRequest> getUndeliveredRequests(String queuename, long expirationTime)
			throws StreamLineException {
		HashMap<Long, JsonRpcRequest> requests = new HashMap<Long, JsonRpcRequest>();
		
		Connection connection = null;
		PreparedStatement statement = null;
		try { 
			connection = getConnection(true); 
			statement = connection.prepareStatement(GET_LATEST_MESSAGE.replaceFirst("\\?", tableName(queuename)).
					replaceFirst("\\?", (expirationTime/1000)+""));
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				requests.put(resultSet.getLong("queue_id"), 
						JsonServices.parseJSON(resultSet.getString("message"), JsonRpcRequest.class));
			}
		} catch (SQLException exc) {
			throw new StreamLineException(exc);
		} finally {
			if (statement != null)
				try {statement.close();} catch (SQLException exc) { }
			if (connection != null)
				try { retrieveConnection(connection); } catch (StreamLineException exc) { }
		}
		return requests;
	}

}
