// Stand-in for the host platform (kd.bos API): the store behind the application caches. As in the host's
// shared cache, values are kept serialised (here as JSON), so a reader gets its own copy and a writer must
// put a value again to change it. One store per account and application.
package kd.bos.entity.cache;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class JsonCacheStore implements IAppCache, IBusinessAppCache {

    /** the stores of one kind of cache (AppCache, BusinessAppCache), by account and application id */
    static final class Stores {
        private final Map<String, JsonCacheStore> stores = new ConcurrentHashMap<>();

        JsonCacheStore get(String appId) {
            return stores.computeIfAbsent(CacheKeyUtil.getAcctId() + "/" + appId, k -> new JsonCacheStore());
        }

        void clearAll() {
            stores.values().forEach(store -> store.values.clear());
        }
    }

    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public <T> T get(String key, Class<T> type) {
        String text = values.get(key);
        if (text == null) {
            return null;
        }
        return JSON.parseObject(text, type);
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, JSON.toJSONString(value));
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
