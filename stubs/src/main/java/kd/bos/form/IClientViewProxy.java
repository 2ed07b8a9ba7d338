// Stand-in for the platform's proxy of the client page, written for this project's callers; not the platform itself.
package kd.bos.form;

/**
 * What the server sends to the page's client; the stand-in's view records it on the page.
 */
public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);
}
