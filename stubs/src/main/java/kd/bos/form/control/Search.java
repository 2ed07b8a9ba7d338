// Stand-in for the platform's search box control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    public void addEnterListener(SearchEnterListener listener) {
        listen(SearchEnterListener.class, listener);
    }
}
