// Stand-in for the host platform (kd.bos API): an application's shared cache.
package kd.bos.entity.cache;

public interface IAppCache {

    /** the value kept under the key, as the given type; null when none */
    <T> T get(String key, Class<T> type);

    /** keeps a copy of the value under the key (null removes it) */
    void put(String key, Object value);
}
