package com.syravio.streamline.structures.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hash map with additional chain dispatching methods
 *
 */
public class InnerMap<K, V> extends HashMap<K, V> {

    public InnerMap() {
    }

    /**
     * Entries from map2 override entries from map1 with equal keys. A null map throws from putAll.
     */
    public InnerMap(final Map<K, V> map1, final Map<K, V> map2) {
        super();
        this.putAll(map1);
        this.putAll(map2);
    }

    public InnerMap(final K[] keys, final V[] values) {
        List<K> ik = Arrays.asList(keys);
        List<V> iv = Arrays.asList(values);
        // Keys and values are paired by position, so there must be at least as many values as keys.
        for (int i = 0; i < ik.size(); i++) {
            this.put(ik.get(i), iv.get(i));
        }
    }

    public InnerMap(final Collection<K> keys, final Collection<V> values) {
        List<K> ik = new ArrayList<K>(keys);
        List<V> iv = new ArrayList<V>(values);
        for (int i = 0; i < ik.size(); i++) {
            this.put(ik.get(i), iv.get(i));
        }
    }

    public InnerMap(final Object... keysAndValues) {
        super();
        // Arguments alternate key, value. An odd count throws when reading the missing value, and
        // the casts are unchecked.
        for (int i = 0; i < keysAndValues.length; i=i+2) {
            this.put((K) keysAndValues[i], (V) keysAndValues[i+1]);
        }
    }

    public InnerMap<K, V> add(K k, V v) {
        this.put(k, v);
        return this;
    }

    public InnerMap<K, V> addAll(Map<K, V> vm) {
        this.putAll(vm);
        return this;
    }

}
