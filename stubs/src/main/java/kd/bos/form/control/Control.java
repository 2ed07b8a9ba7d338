// Stand-in for the platform's form control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

/**
 * A control is its key on a view: what the user would see of it (text, percent, ...) is recorded on the
 * view under that key, and its listeners are kept by the view.
 */
public class Control {

    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        listen(ClickListener.class, listener);
    }

    /** Keeps a listener of this control, of that kind, on its view. */
    protected void listen(Class<?> kind, Object listener) {
        ((FormView) view).listen(key, kind, listener);
    }

    /** Records what the user sees of this control on its view. */
    protected void record(String property, Object value) {
        ((FormView) view).ui(key).put(property, value);
    }

    protected Object recorded(String property) {
        return ((FormView) view).ui(key).get(property);
    }

    protected FormView view() {
        return (FormView) view;
    }
}
