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
     * Entries from k2 override entries from k1 with equal keys. A null map throws from putAll.
     */
    public InnerMap(final Map<K, V> k1, final Map<K, V> k2) {
        super();
        this.putAll(k1);
        this.putAll(k2);
    }

    public InnerMap(final K[] k1, final V[] v2) {
        List<K> ik = Arrays.asList(k1);
        List<V> iv = Arrays.asList(v2);
        // Keys and values are paired by position, so there must be at least as many values as keys.
        for (int i = 0; i < ik.size(); i++) {
            this.put(ik.get(i), iv.get(i));
        }
    }

    public InnerMap(final Collection<K> k1, final Collection<V> v2) {
        List<K> ik = new ArrayList<K>(k1);
        List<V> iv = new ArrayList<V>(v2);
        for (int i = 0; i < ik.size(); i++) {
            this.put(ik.get(i), iv.get(i));
        }
    }

    public InnerMap(final Object... o12) {
        super();
        // Arguments alternate key, value. An odd count throws when reading the missing value, and
        // the casts are unchecked.
        for (int i = 0; i < o12.length; i=i+2) {
            this.put((K) o12[i], (V) o12[i+1]);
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
