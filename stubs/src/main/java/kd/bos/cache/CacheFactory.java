// Stand-in for the platform's cache factory. The "distributed" cache lives in this JVM (one node): one region
// object per name, shared by every caller, with Redis-like semantics (INCR, SETEX, EXISTS, HSET/HGET/HDEL with
// per-field expiry, SADD+EXPIRE/SREM/SCARD). Expired entries are dropped when next touched.
package kd.bos.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * The policy argument is ignored in this stub. Each region name gets one in-memory LocalCache,
     * kept for the life of this JVM and shared by every caller in it, rather than a cache held
     * apart from the process.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, r -> new LocalCache());
    }

    private static final class Item {
        Object value;
        long expireAt;

        Item(Object value, int ttlSeconds) {
            this.value = value;
            expireIn(ttlSeconds);
        }

        void expireIn(int ttlSeconds) {
            expireAt = ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : 0;
        }

        boolean expired() {
            return expireAt != 0 && System.currentTimeMillis() >= expireAt;
        }
    }

    private static final class LocalCache implements DistributeSessionlessCache {

        private final Map<String, Item> items = new HashMap<>();

        // The entry of the map (the cache's items or one hash's fields), or null; an expired one is removed.
        private static Item live(Map<String, Item> map, String key) {
            Item item = map.get(key);
            if (item != null && item.expired()) {
                map.remove(key);
                return null;
            }
            return item;
        }

        private long increment(String key, Integer ttlSeconds) {
            Item item = live(items, key);
            if (item == null) {
                item = new Item("0", 0);
                items.put(key, item);
            }
            long value = Long.parseLong((String) item.value) + 1;
            item.value = String.valueOf(value);
            if (ttlSeconds != null) {
                item.expireIn(ttlSeconds);
            }
            return value;
        }

        @Override
        public synchronized long inc(String key, int ttlSeconds) {
            return increment(key, ttlSeconds);
        }

        @Override
        public synchronized long inc(String key) {
            return increment(key, null);
        }

        @Override
        public synchronized void remove(String key) {
            items.remove(key);
        }

        @Override
        public synchronized void put(String key, String value, int ttlSeconds) {
            items.put(key, new Item(value, ttlSeconds));
        }

        @Override
        public synchronized boolean contains(String key) {
            return live(items, key) != null;
        }

        @Override
        public synchronized String get(String key) {
            Item item = live(items, key);
            return item != null && item.value instanceof String ? (String) item.value : null;
        }

        @SuppressWarnings("unchecked")
        private Map<String, Item> hash(String type, boolean create) {
            Item item = live(items, type);
            if (item == null || !(item.value instanceof Map)) {
                if (!create) {
                    return null;
                }
                item = new Item(new HashMap<String, Item>(), 0);
                items.put(type, item);
            }
            return (Map<String, Item>) item.value;
        }

        @Override
        public synchronized void put(String type, String key, String value, int ttlSeconds) {
            hash(type, true).put(key, new Item(value, ttlSeconds));
        }

        @Override
        public synchronized String get(String type, String key) {
            Map<String, Item> hash = hash(type, false);
            Item field = hash == null ? null : live(hash, key);
            return field == null ? null : (String) field.value;
        }

        @Override
        public synchronized void remove(String type, String key) {
            Map<String, Item> hash = hash(type, false);
            if (hash != null) {
                hash.remove(key);
            }
        }

        @SuppressWarnings("unchecked")
        private Set<String> set(String key) {
            Item item = live(items, key);
            return item != null && item.value instanceof Set ? (Set<String>) item.value : null;
        }

        @Override
        public synchronized void addToSet(String key, String[] values, int ttlSeconds) {
            Set<String> set = set(key);
            if (set == null) {
                set = new HashSet<>();
                items.put(key, new Item(set, ttlSeconds));
            } else {
                items.get(key).expireIn(ttlSeconds);
            }
            for (String value : values) {
                set.add(value);
            }
        }

        @Override
        public synchronized void removeSetValues(String key, String[] values) {
            Set<String> set = set(key);
            if (set != null) {
                for (String value : values) {
                    set.remove(value);
                }
            }
        }

        @Override
        public synchronized long getSetLength(String key) {
            Set<String> set = set(key);
            return set == null ? 0 : set.size();
        }
    }
}
