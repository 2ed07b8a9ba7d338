// Stand-in for the platform's application info, written for this project's callers; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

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

    public String getNumber() {
        return id;
    }

    public LocaleString getName() {
        return new LocaleString(id);
    }

    /** The number of the app's home page form: "<app>_home" on the stand-in. */
    public String getHomeNum() {
        return id + "_home";
    }
}
