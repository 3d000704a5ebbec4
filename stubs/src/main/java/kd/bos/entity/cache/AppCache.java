// Stand-in for the host platform (kd.bos API): the shared cache of an application, kept in memory per
// account and application id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, JsonCacheStore> STORES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        JsonCacheStore store = STORES.computeIfAbsent(CacheKeyUtil.getAcctId() + "/" + appId,
                k -> new JsonCacheStore());
        return new IAppCache() {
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
