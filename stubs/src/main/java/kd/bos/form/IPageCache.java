// Stand-in for the platform's page cache of a view, written for this project's callers; not the platform itself.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
