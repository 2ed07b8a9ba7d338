// Stand-in for the platform's application metadata cache, written for this project's callers; not the platform itself.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }
}
