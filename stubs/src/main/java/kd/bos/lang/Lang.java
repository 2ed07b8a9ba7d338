// Stand-in for the platform's languages, written for this project's callers; not the platform itself.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    /** The stand-in runs in zh_CN. */
    public static Lang get() {
        return zh_CN;
    }
}
