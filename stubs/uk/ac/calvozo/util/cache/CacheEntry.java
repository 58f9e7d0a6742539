// Stand-in for the maker's cache library, which no registry serves: a key and its value.
package uk.ac.calvozo.util.cache;

import java.io.Serializable;

public class CacheEntry<K extends Serializable, V extends Serializable> {
    private final K key;
    private final V value;

    public CacheEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
