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
	// Resources that joined the branch of one enlisted before, or voted read-only: prepare, commit
	// and rollback pass them by.
	private List<XAResource> skipped = new LinkedList<XAResource>();
	// Resources delisted and not enlisted again, whose branch is already ended.
	private List<XAResource> delisted = new LinkedList<XAResource>();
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
				if (!delisted.contains(xa))
					xa.end(xID, XAResource.TMSUCCESS);
			}
		} catch (XAException e) {
			// Any failed step before the XA commits rolls everything back and throws
			// RollbackException.
			rollback();
			throw new RollbackException(e.getMessage());
		}

		status = Status.STATUS_PREPARING;

		// prepare the resources; a read-only vote finishes that branch
		try {
			for (XAResource xa : resources) {
				if (!skipped.contains(xa) && xa.prepare(xID) == XAResource.XA_RDONLY)
					skipped.add(xa);
			}

		} catch (XAException e) {
			rollback();
			throw new RollbackException(e.getMessage());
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
			throw new RollbackException(e.getMessage());
		}

		// commit the resources; the connections are committed already, so a failing resource
		// leaves the others to commit and ends in HeuristicMixedException
		XAException failed = null;
		for (XAResource xa : resources) {
			try {
				if (!skipped.contains(xa))
					xa.commit(xID, false);
			} catch (XAException e) {
				failed = e;
			}
		}

		status = Status.STATUS_COMMITTED;
		if (failed != null)
			throw new HeuristicMixedException(failed.getMessage());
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
			// The branch is ended with the flags; the resource stays enlisted, so commit completes
			// its work without ending it again.
			xaResource.end(xID, flags);
		} catch (XAException e) {
			throw new SystemException(e.getMessage());
		}
		return delisted.add(xaResource);
	}

	public boolean enlistResource(XAResource xaResource)
			throws RollbackException, IllegalStateException, SystemException {

		int flags = XAResource.TMNOFLAGS;
		try {
			// A resource of a resource manager enlisted before joins that branch; commit later ends
			// each with TMSUCCESS and completes the branch once.
			for (XAResource xa : resources) {
				if (xa.isSameRM(xaResource))
					flags = XAResource.TMJOIN;
			}
			xaResource.start(xID, flags);
		} catch (XAException e) {
			throw new SystemException(e.getMessage());
		}
		delisted.remove(xaResource);
		if (flags == XAResource.TMJOIN && !resources.contains(xaResource))
			skipped.add(xaResource);
		return resources.contains(xaResource) || resources.add(xaResource);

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
				if (!skipped.contains(xa))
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
