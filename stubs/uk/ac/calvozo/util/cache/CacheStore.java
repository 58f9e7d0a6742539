// Stand-in for the maker's cache library, which no registry serves. Whatever the strategy, this
// store keeps its entries in this process's memory: each entry expires once the time to live of its
// put has passed on DateTimeUtils.CLOCK_IMPLEMENTATION, and beyond maximumSize entries the oldest
// put goes first.
package uk.ac.calvozo.util.cache;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.calvozo.util.core.DateTimeUtils;

public class CacheStore<K extends Serializable, V extends Serializable> {
    private final String name;
    private final long maximumSize;
    private final Map<K, Stored<K, V>> entries = new LinkedHashMap<>();

    CacheStore(String name, long maximumSize) {
        this.name = name;
        this.maximumSize = maximumSize;
    }

    public String getName() {
        return name;
    }

    /** The entry for this key, or null when there is none or it has expired. */
    public synchronized CacheEntry<K, V> get(K key) {
        Stored<K, V> stored = entries.get(key);
        if (stored == null) {
            return null;
        }
        if (!DateTimeUtils.CLOCK_IMPLEMENTATION.instant().isBefore(stored.expires)) {
            entries.remove(key);
            return null;
        }
        return stored.entry;
    }

    public synchronized void put(CacheEntry<K, V> entry, Duration timeToLive) {
        entries.remove(entry.getKey());
        entries.put(entry.getKey(), new Stored<>(entry, DateTimeUtils.CLOCK_IMPLEMENTATION.instant().plus(timeToLive)));
        Iterator<K> oldestFirst = entries.keySet().iterator();
        while (entries.size() > maximumSize) {
            oldestFirst.next();
            oldestFirst.remove();
        }
    }

    public synchronized void remove(K key) {
        entries.remove(key);
    }

    public synchronized void clear() {
        entries.clear();
    }

    private static final class Stored<K extends Serializable, V extends Serializable> {
        final CacheEntry<K, V> entry;
        final Instant expires;

        Stored(CacheEntry<K, V> entry, Instant expires) {
            this.entry = entry;
            this.expires = expires;
        }
    }
}
