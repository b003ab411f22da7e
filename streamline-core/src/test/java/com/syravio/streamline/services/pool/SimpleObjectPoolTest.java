/*
 * Checks that SimpleObjectPool calls initialize on every borrow, including the reuse of a returned
 * object. It also tracks active counts, creates a new object when the pooled one is still out, and
 * gives null for a class it cannot instantiate.
 */
package com.syravio.streamline.services.pool;

import static org.junit.Assert.*;

import org.junit.Test;

public class SimpleObjectPoolTest {

    public static class Buffer {
        StringBuilder text = new StringBuilder();
        int inits;
    }

    @Test
    public void borrowsInitializesReturnsAndBorrowsAgain() {
        // The override counts its calls and clears the text, so a reused Buffer must come back
        // empty.
        SimpleObjectPool<Buffer> pool = new SimpleObjectPool<Buffer>(Buffer.class) {
            @Override
            public void initialize(Buffer b) {
                b.inits++;
                b.text.setLength(0);
            }
        };
        Buffer first = pool.getInstance();
        assertEquals(1, first.inits);
        first.text.append("used");
        assertEquals(1, pool.getPool().getNumActive());
        // returnObject gives back the object it was handed.
        assertSame(first, pool.returnObject(first));
        assertEquals(0, pool.getPool().getNumActive());

        Buffer again = pool.getInstance();
        assertSame(first, again);
        // The second borrow runs initialize again, so the count is 2 and "used" has been cleared.
        assertEquals(2, again.inits);
        assertEquals("", again.text.toString());
        // While again is still out, the next borrow gets a new Buffer.
        assertNotSame(again, pool.getInstance());
    }

    @Test
    public void aClassWithoutNoArgConstructorGivesNull() {
        // Integer has no no-arg constructor, so the borrow gives null and nothing counts as
        // active.
        SimpleObjectPool<Integer> pool = new SimpleObjectPool<>(Integer.class);
        assertNull(pool.getInstance());
        assertEquals(0, pool.getPool().getNumActive());
    }
}
