// Stand-in for the platform's multi-language text, written for this project's callers; not the platform itself.
package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * Texts by language; the stand-in runs in zh_CN.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    private static final String LANG = "zh_CN";

    public LocaleString(String value) {
        put(LANG, value);
    }

    @Override
    public String getLocaleValue() {
        return get(LANG);
    }

    /** The text in the current language. */
    @Override
    public String toString() {
        return getLocaleValue();
    }
}
