/*
 * Wraps a commons-pool GenericObjectPool whose objects SimpleObjectFactory creates from the given
 * class. getInstance borrows an object, runs it through the initialize hook and hands it out, and
 * callers give it back with returnObject. Failures are printed and swallowed, so getInstance then
 * yields null.
 */
package com.syravio.streamline.services.pool;

import org.apache.commons.pool.impl.GenericObjectPool;

public class SimpleObjectPool<T> {
    protected GenericObjectPool pool;

    public SimpleObjectPool(Class<T> type) {
        SimpleObjectFactory<T> factory = new SimpleObjectFactory<T>(type);
        pool = new GenericObjectPool(factory);
    }

    /**
     * Empty hook that subclasses can override to prepare each borrowed instance; if it throws,
     * that instance is invalidated.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void initialize(T object) {

    }
    
    public T getInstance() {
        T t = null;
        try {
            t = (T) pool.borrowObject();
            initialize(t);
            return t;
        } catch (Exception e) {
            try {
                // t is non-null only when the borrow succeeded, so an initialize failure discards
                // the instance instead of leaving it counted as borrowed.
                if (t != null) pool.invalidateObject(t);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return null;
        }
    }

    public T returnObject(T object) {
        try {
            pool.returnObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the same object even if giving it back to the pool failed.
        return object;
    }

    public GenericObjectPool getPool() {
        return pool;
    }

    public void setMaxActive(int maxActive) {
        pool.setMaxActive(maxActive);
    }

    public void setMaxIdle(int maxIdle) {
        pool.setMaxIdle(maxIdle);
    }

    public void setWhenExhaustedAction(byte whenExhaustedAction) {
        pool.setWhenExhaustedAction(whenExhaustedAction);
    }
}
