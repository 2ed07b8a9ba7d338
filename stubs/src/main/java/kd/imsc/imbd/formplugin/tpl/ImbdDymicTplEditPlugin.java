// Stand-in for the neighbouring app's template plug-in of dynamic forms, written for this project's callers; not that app itself.
package kd.imsc.imbd.formplugin.tpl;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Forms;

/**
 * The template's wizard buttons "btnnext" and "btnprev" move its tab one page on (the subclass's
 * beforeClick may cancel the click first).
 */
public abstract class ImbdDymicTplEditPlugin extends AbstractFormPlugin {

    /** The listener hears the F7 of each of these base data fields. */
    protected void addF7Listener(BeforeF7SelectListener listener, String... fieldKeys) {
        for (String key : fieldKeys) {
            BasedataEdit edit = getView().getControl(key);
            edit.addBeforeF7SelectListener(listener);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnnext".equals(key) || "btnprev".equals(key)) {
            Forms.step(getView(), "btnnext".equals(key) ? 1 : -1);
        }
    }
}
