/* Stand-in for the host platform: the cache of one open page; a null value removes the key. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
