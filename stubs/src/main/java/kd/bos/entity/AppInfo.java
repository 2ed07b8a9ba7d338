// Stand-in for the platform's application info, written for this project's callers; not the platform itself.
package kd.bos.entity;

/**
 * On the stand-in an application's id is its number.
 */
public class AppInfo {

    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
