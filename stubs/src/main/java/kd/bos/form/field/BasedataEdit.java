// Stand-in for the platform's basedata (F7) field control, written for this project's callers; not the platform itself.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen(BeforeF7SelectListener.class, listener);
    }
}
