// Stand-in for the host platform (kd.bos API): the business-data cache of an application, kept in memory
// per account and application id, apart from AppCache.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BusinessAppCache {

    private static final Map<String, JsonCacheStore> STORES = new ConcurrentHashMap<>();

    private BusinessAppCache() {
    }

    public static IBusinessAppCache get(String appId) {
        JsonCacheStore store = STORES.computeIfAbsent(CacheKeyUtil.getAcctId() + "/" + appId,
                k -> new JsonCacheStore());
        return new IBusinessAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return store.get(key, type);
            }

            @Override
            public void put(String key, Object value) {
                store.put(key, value);
            }

            @Override
            public void remove(String key) {
                store.remove(key);
            }
        };
    }

    /** empties every application's cache (the host's part: Host.reset starts clean with it) */
    public static void clearAll() {
        STORES.values().forEach(JsonCacheStore::clear);
    }
}
