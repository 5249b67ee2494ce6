// Stand-in for the platform's distributed (Redis-like) cache region: strings and counters, hashes, and sets,
// with expiry in seconds (0 or less = no expiry). The implementation (CacheFactory) lives in this JVM (one node).
package kd.bos.cache;

public interface DistributeSessionlessCache {

    long inc(String key, int ttlSeconds);

    long inc(String key);

    void remove(String key);

    void put(String key, String value, int ttlSeconds);

    boolean contains(String key);

    String get(String key);

    void put(String type, String key, String value, int ttlSeconds);

    String get(String type, String key);

    void remove(String type, String key);

    void addToSet(String key, String[] values, int ttlSeconds);

    void removeSetValues(String key, String[] values);

    long getSetLength(String key);
}
