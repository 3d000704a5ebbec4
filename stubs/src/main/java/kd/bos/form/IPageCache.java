// Stand-in for the host platform (kd.bos API): the string cache of one opened page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
