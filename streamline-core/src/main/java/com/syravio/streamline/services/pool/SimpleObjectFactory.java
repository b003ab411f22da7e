package com.syravio.streamline.services.pool;

import org.apache.commons.pool.PoolableObjectFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the life cycle of the objects in pool. Objects are
 * automatically managed as per PoolableObjectFactory.
 *
 * An object is fastened to the predefined class.
 *
 * Uses Dependency Injection to pass an implementation of java.lang.Class class: 'precenseClass'.
 * Custom classes can be instantiated by properly setting the instance of java.lang.Class class.
 *
 */
public class SimpleObjectFactory<T> implements PoolableObjectFactory {

    private Class<T> precenseClass;
    private Logger logger;

    public SimpleObjectFactory(Class<T> precenseClass) {
        this.precenseClass = precenseClass;
        this.logger = LoggerFactory.getLogger(this.getClass());
    }

    public SimpleObjectFactory(Class<T> precenseClass, Logger logger) {
        this.precenseClass = precenseClass;
        this.logger = logger;
    }

    public Class<T> getPrecenseClass() {
        return precenseClass;
    }

    public void setPrecenseClass(Class<T> precenseClass) {
        this.precenseClass = precenseClass;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Needs an accessible no-argument constructor on precenseClass; reflective failures propagate
     * to the pool.
     */
    public Object makeObject() throws Exception {
        logger.trace("Instantiating object's class",
                precenseClass);
        return precenseClass.newInstance();
    }

    /**
     * Only logs; the object is not closed or released here.
     */
    public void destroyObject(Object obj) throws Exception {
        logger.trace("destroying object", obj);
    }

    /**
     * Every pooled object passes validation; nothing is checked.
     */
    public boolean validateObject(Object obj) {
        logger.trace("validating object", obj);
        return true;
    }

    /**
     * Activation and passivation only log, so pooled objects keep whatever state the last borrower
     * left.
     */
    public void activateObject(Object obj) throws Exception {
        logger.trace("activating object", obj);
    }

    public void passivateObject(Object obj) throws Exception {
        logger.trace("passivating object", obj);
    }
}
