// Stand-in for the host platform (kd.bos API): an application's cache of business data.
package kd.bos.entity.cache;

public interface IBusinessAppCache {

    /** the value kept under the key, as the given type; null when none */
    <T> T get(String key, Class<T> type);

    void remove(String key);
}
