// Stand-in for the host platform (kd.bos API): the shared cache of an application, kept in memory per
// account and application id.
package kd.bos.entity.cache;

public class AppCache {

    private static final JsonCacheStore.Stores STORES = new JsonCacheStore.Stores();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return STORES.get(appId);
    }

    /** empties every application's cache (the host's part: Host.reset starts clean with it) */
    public static void clearAll() {
        STORES.clearAll();
    }
}
