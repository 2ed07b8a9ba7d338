// Stand-in for the platform's page cache, written for this project's callers; not the platform itself.
package kd.bos.form;

/**
 * Text values kept per page for later requests of the same page; putting null removes the key.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
