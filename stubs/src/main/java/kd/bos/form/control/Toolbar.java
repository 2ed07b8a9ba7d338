// Stand-in for the platform's toolbar control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        listen(ItemClickListener.class, listener);
    }
}
