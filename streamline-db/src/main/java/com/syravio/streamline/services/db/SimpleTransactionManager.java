/*
 * A TransactionManager with no state, whose nine methods each throw SystemException("Illegal
 * Operation"). Any begin, commit, rollback, suspend, resume, status or timeout request made
 * through it therefore fails. DBServices.getDataSource(dm) passes this type as the default, and
 * DBServices instantiates it only on the XA path.
 */
package com.syravio.streamline.services.db;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class SimpleTransactionManager implements TransactionManager {
    @Override
    public void begin() throws NotSupportedException, SystemException {
        throw new SystemException("Illegal Operation");
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
        throw new SystemException("Illegal Operation");
    }

    @Override
    public int getStatus() throws SystemException {
        throw new SystemException("Illegal Operation");
    }

    @Override
    public Transaction getTransaction() throws SystemException {
        throw new SystemException("Illegal Operation");
    }

    @Override
    public void resume(Transaction transaction) throws InvalidTransactionException, IllegalStateException, SystemException {
        throw new SystemException("Illegal Operation");
    }

    @Override
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        throw new SystemException("Illegal Operation");
    }

    @Override
    public void setRollbackOnly() throws IllegalStateException, SystemException {
        throw new SystemException("Illegal Operation");
    }

    public void setTransactionTimeout(int seconds) throws SystemException {
        throw new SystemException("Illegal Operation");
    }

    @Override
    public Transaction suspend() throws SystemException {
        throw new SystemException("Illegal Operation");
    }
}
