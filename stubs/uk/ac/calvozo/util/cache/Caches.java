// Stand-in for the maker's cache library, which no registry serves: builds the in-memory
// CacheStore, whatever the strategy asked for.
package uk.ac.calvozo.util.cache;

import java.io.Serializable;
import java.util.Properties;

public final class Caches {
    public enum CacheStrategy {
        MemcachedBacked
    }

    private Caches() {
    }

    public static <K extends Serializable, V extends Serializable> Builder<K, V> builder(String name, CacheStrategy strategy) {
        return new Builder<>(name);
    }

    public static final class Builder<K extends Serializable, V extends Serializable> {
        private final String name;
        private long maximumSize = Long.MAX_VALUE;

        private Builder(String name) {
            this.name = name;
        }

        /** Settings for a cache server; the in-memory store has no use for them, and they may be null. */
        public Builder<K, V> properties(Properties properties) {
            return this;
        }

        public Builder<K, V> maximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }

        public CacheStore<K, V> buildStore() {
            return new CacheStore<>(name, maximumSize);
        }
    }
}
