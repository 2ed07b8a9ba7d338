// Stand-in for the platform's client-side view proxy, written for this project's callers; not the platform itself.
package kd.bos.form;

import java.util.List;

/**
 * Given by the stand-in's form view (getService): what it sends to the client is recorded on the page.
 */
public interface IClientViewProxy {

    void setEntryProperty(String key, String property, List<?> value);

    void setFieldProperty(String key, String property, Object value);

    /** A client action such as "download" (its parameter the URL). */
    void addAction(String action, Object param);
}
