/*
 * Caches values with their insertion time: get drops an entry lazily once it is older than the
 * expiration window, and put empties the whole table when it already holds more than 1000 entries.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class TimeCacheMap<T> {

	private Map<Object, VItem> table;
	private long expirationMillis;
	private int maxSize = 1000;

	public TimeCacheMap(int expirationSecs) {
		table = new ConcurrentHashMap<>();
		expirationMillis = expirationSecs * 1000;
	}

	private class VItem {
		private long stime;
		private T o ;

		VItem(T o) {
			this.o = o;
			this.stime = System.currentTimeMillis();
		}
	}

	public T get(Object key) {
		VItem v = table.get(key);
		if (v != null) {
			// Two-argument remove drops only this stale item, so a fresh value put concurrently
			// under the same key survives.
			if (System.currentTimeMillis() - v.stime > expirationMillis) {
				table.remove(key, v);
				return null;
			}
			return v.o;
		}
		return null;
	}

	public void put(Object key, T value) {
		if (table.size() > maxSize) {
			cleanup();
		}
		table.put(key, new VItem(value));
	}

	public Object remove(Object key) {
		VItem v = table.remove(key);
		return v != null ? v.o : null;
	}

	public void cleanup() {
		table.clear();
	}
}
