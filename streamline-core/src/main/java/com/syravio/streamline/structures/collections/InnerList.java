package com.syravio.streamline.structures.collections;

import com.syravio.streamline.services.IteratorServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.Selector;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Extension of java list - adding duplicate control and selection methods
 *
 */
public class InnerList<V> extends LinkedList<V> {

    /**
     * When false, every add path skips values already present by equals. Each check scans the
     * list, so adding n values costs O(n²).
     */
    private boolean tolerateDuplicates = false;

    public InnerList() {
    }

    public InnerList(boolean tolerateDuplicates) {
        this();
        this.tolerateDuplicates = tolerateDuplicates;
    }

    /**
     * The field is still false while a constructor runs, so constructors always drop duplicates.
     * The first occurrence is kept, v1 before v2, and null sources are skipped.
     */
    public InnerList(final V[] v1, final V[] v2) {
        super();
        if (v1 != null) {
            for (V v : v1) {
                if (tolerateDuplicates || !this.contains(v)) {
                    this.add(v);
                }
            }
        }
        if (v2 != null) {
            for (V v : v2) {
                if (tolerateDuplicates || !this.contains(v)) {
                    this.add(v);
                }
            }
        }
    }

    public InnerList(final Iterable<V> v1, final Iterable<V> v2) {
        super();
        if (v1 != null) {
            for (V v : v1) {
                if (tolerateDuplicates || !this.contains(v)) {
                    this.add(v);
                }
            }
        }
        if (v2 != null) {
            for (V v : v2) {
                if (tolerateDuplicates || !this.contains(v)) {
                    this.add(v);
                }
            }
        }
    }

    public InnerList(final Iterable<V> v1) {
        super();
        if (v1 != null) {
            for (V v : v1) {
                if (tolerateDuplicates || !this.contains(v)) {
                    this.add(v);
                }
            }
        }
    }

    @SafeVarargs
    public InnerList(final V... vs) {
        super();
        if (vs != null) {
            for (V v : vs) {
                if (tolerateDuplicates || !this.contains(v)) {
                    this.add(v);
                }
            }
        }
    }

    public InnerList(Collection<V> vs) {
        super();
        if (vs != null) {
            for (V v : vs) {
                if (tolerateDuplicates || !this.contains(v)) {
                    this.add(v);
                }
            }
        }
    }

    /**
     * Returns this for chaining and follows the current tolerateDuplicates. The inner add(v) binds
     * to the single-element LinkedList.add, not back to this method.
     */
    public InnerList add(final V... vs) {
        if (vs != null) {
            for (V v : vs) {
                if (tolerateDuplicates || !this.contains(v)) {
                    this.add(v);
                }
            }
        }
        return this;
    }

    public InnerList add(final Iterable<V> vs) {
        if (vs != null) {
            for (V v : vs) {
                if (tolerateDuplicates || !this.contains(v)) {
                    this.add(v);
                }
            }
        }
        return this;
    }

    public boolean isTolerateDuplicates() {
        return tolerateDuplicates;
    }

    public void setTolerateDuplicates(boolean tolerateDuplicates) {
        this.tolerateDuplicates = tolerateDuplicates;
    }

    /**
     * Select subset of list by simple comparison counter
     *
     * @param count
     *          if greater than zero list is takes from first element, otherwise list is taken from last element
     * @return list elements subset
     */
    public List<V> subset(int count) {
        // With size 5, count 3 gives indices 0..2, count -2 gives 3..4 and count 0 gives an empty
        // list. A negative count larger than the size gives an empty list.
        return count < 0 ?
                subset(size() + count, size() - 1) :
                subset(0, count - 1);
    }

    /**
     * Select subset of list by comparing start and end indices
     *
     * @param start start index
     * @param end end index
     * @return list elements subset
     */
    public List<V> subset(int start, int end) {
        return subset(start, end, 1);
    }

    /**
     * Select subset of list by comparing start and end indices
     *
     * @param start
     *          start index
     * @param end
     *          end index
     * @param step
     *          step direction
     * @return
     *          list elements subset
     */
    public List<V> subset(int start, int end, int step) {
        // Only the sign of step matters. Zero or below walks from end down to start, so with size
        // 5, subset(1, 3, -1) yields elements 3, 2, 1.
        InnerList<V> res = new InnerList<>();
        int i;
        if (step > 0) {
            // A start below zero ends the loop at once and gives an empty result. An end past the
            // last index is cut off by the size check.
            for (i = start; i >= 0 && i < size() && i <= end; i++)
                res.add(get(i));
        } else {
            // Here an end past the last index stops the loop at once, so the result is empty.
            for (i = end; i >= 0 && i < size() && i >= start; i--)
                res.add(get(i));
        }
        return res;
    }

    /**
     * Select subset of list by given selector
     *
     * @param selector select values interface (see {@link com.syravio.streamline.structures.Selector})
     *
     * @return list subset
     */
    public List<V> subset(Selector<V> selector) {
        return IteratorServices.selectBySelector(this, selector);
    }

    public <T> List<T> getAttributes(String propertyName) throws StreamLineException {
        return IteratorServices.getAttributes(this, propertyName);
    }

    public List<V> selectByRegular(String regular) {
        return IteratorServices.selectByRegular(this, regular);
    }

    public List<V> selectByRegular(Pattern pattern) {
        return IteratorServices.selectByRegular(this, pattern);
    }

    public Object[] asArray() {
        return toArray(new Object[this.size()]);
    }

    public V[] asArray(Class<V> clazz) {
        // clazz sets the runtime array type. Sizing the array to size() lets toArray fill it in
        // place.
        return toArray((V[])Array.newInstance(clazz, size()));
    }
}
