package com.syravio.streamline.structures.collections;

import java.util.Collection;
import java.util.Map;

/**
 * Extension of {@link com.syravio.streamline.structures.collections.InnerMap}
 * that skips pairs with null keys or values when built from key-value pairs.
 *
 */
public class SelectorMap<K,V> extends InnerMap<K,V> {

    public SelectorMap() { }

    public SelectorMap(final Map<K, V> collection1, final Map<K, V> collection2) {
        super(collection1, collection2);
    }

    public SelectorMap(final K[] k1, final V[] v2) {
        super(k1, v2);
    }

    public SelectorMap(final Collection<K> k1, final Collection<V> v2) {
        super(k1, v2);
    }

    /**
     * A pair whose key or value is null is skipped. An odd argument count throws on the missing
     * value. The other constructors do not filter nulls.
     */
    public SelectorMap(final Object... objects) {
        for (int i = 0; i < objects.length; i += 2) {
            if (objects[i] == null || objects[i + 1] == null)
                continue;
            this.put((K) objects[i], (V) objects[i+1]);
        }
    }

}
