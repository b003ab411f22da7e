package com.syravio.streamline.services.db.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Coordinates enlisted XA resources and JDBC connections under one FXID; synchronizations and
 * rollback-only are refused.
 */
public class BrillienTransaction implements Transaction {

	private FXID xID;
	private List<XAResource> resources = new LinkedList<XAResource>();
	private int status;
	private List<Connection> connections = new LinkedList<Connection>();

	public BrillienTransaction(FXID xID) {
		this.xID = xID;
		this.status = Status.STATUS_ACTIVE;
	}

	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException,
			IllegalStateException, SystemException {

		// end resources
		try {
			for (XAResource xa : resources) {
				xa.end(xID, XAResource.TMSUCCESS);
			}
		} catch (XAException e) {
			// Any failed step rolls everything back and returns without throwing, so callers learn
			// the outcome only from getStatus.
			rollback();
			return;
		}

		status = Status.STATUS_PREPARING;

		// prepare the resources
		try {
			for (XAResource xa : resources) {
				xa.prepare(xID);
			}

		} catch (XAException e) {
			rollback();
			return;
		}
		status = Status.STATUS_PREPARED;
		status = Status.STATUS_COMMITTING;

		try {
			// Plain JDBC connections commit only after every XA resource has prepared, and before
			// any XA commit; a failure here rolls back both lists.
			for (Connection c : connections) {
				c.commit();
			}
		} catch (SQLException e) {
			rollback();
			return;
		}

		try {
			// commit the resources
			for (XAResource xa : resources) {
				xa.commit(xID, false);
			}
		} catch (XAException e) {
			rollback();
			return;
		}

		status = Status.STATUS_COMMITTED;
	}

	public boolean delistConnection(Connection connection) {
		return connections.remove(connection);
	}

	public boolean enlistConnection(Connection connection) {
		return connections.add(connection);
	}

	public boolean delistResource(XAResource xaResource, int flags)
			throws IllegalStateException, SystemException {
		try {
			// forget runs before removal, so a resource whose forget fails stays enlisted.
			xaResource.forget(xID);
		} catch (XAException e) {
			throw new SystemException(e.getMessage());
		}
		return resources.remove(xaResource);
	}

	public boolean enlistResource(XAResource xaResource)
			throws RollbackException, IllegalStateException, SystemException {

		try {
			// Every resource joins this one branch id; commit later ends it with TMSUCCESS.
			xaResource.start(xID, XAResource.TMNOFLAGS);
		} catch (XAException e) {
			throw new SystemException(e.getMessage());
		}
		return resources.add(xaResource);

	}

	public int getStatus() throws SystemException {
		return status;
	}

	public void registerSynchronization(Synchronization synchronization)
			throws RollbackException, IllegalStateException, SystemException {
		throw new SystemException("No synchronization supported.");
	}

	public void rollback() throws IllegalStateException, SystemException {
		status = Status.STATUS_ROLLING_BACK;
		// Connection rollback errors are ignored so every connection is tried; the first XA
		// rollback error throws SystemException, skipping later resources and leaving status at
		// ROLLING_BACK.
		for (Connection c : connections) {
			try {
				c.rollback();
			} catch (SQLException e) {
			}
		}
		for (XAResource xa : resources) {
			try {
				xa.rollback(xID);
			} catch (XAException e) {
				throw new SystemException(e.getMessage());
			}
		}

		status = Status.STATUS_ROLLEDBACK;
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException {
		throw new SystemException("No synchronization supported.");
	}
}
