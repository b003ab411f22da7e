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

    public SelectorMap(final Map<K, V> map1, final Map<K, V> map2) {
        super(map1, map2);
    }

    public SelectorMap(final K[] keys, final V[] values) {
        super(keys, values);
    }

    public SelectorMap(final Collection<K> keys, final Collection<V> values) {
        super(keys, values);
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
