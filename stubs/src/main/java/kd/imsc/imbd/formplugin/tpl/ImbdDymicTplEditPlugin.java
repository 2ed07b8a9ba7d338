// Stand-in for the neighbouring app's template plug-in of dynamic forms, written for this project's callers; not that app itself.
package kd.imsc.imbd.formplugin.tpl;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Forms;

/**
 * The template's wizard buttons "btnnext" and "btnprev" move its tab one page on (the subclass's
 * beforeClick may cancel the click first).
 */
public abstract class ImbdDymicTplEditPlugin extends AbstractFormPlugin {

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnnext".equals(key) || "btnprev".equals(key)) {
            Forms.step(getView(), "btnnext".equals(key) ? 1 : -1);
        }
    }
}
