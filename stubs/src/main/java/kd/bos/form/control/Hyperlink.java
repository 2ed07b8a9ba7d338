// Stand-in for the platform's hyperlink control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

public class Hyperlink extends Control {

    public void setUrl(String url) {
        record("url", url);
    }
}
