// Stand-in for the host platform (kd.bos API): the business-data cache of an application, kept in memory
// per account and application id, apart from AppCache.
package kd.bos.entity.cache;

public class BusinessAppCache {

    private static final JsonCacheStore.Stores STORES = new JsonCacheStore.Stores();

    private BusinessAppCache() {
    }

    public static IBusinessAppCache get(String appId) {
        return STORES.get(appId);
    }

    /** empties every application's cache (the host's part: Host.reset starts clean with it) */
    public static void clearAll() {
        STORES.clearAll();
    }
}
