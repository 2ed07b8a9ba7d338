// Stand-in for the platform designer's property-dialog plug-in base, written for this project's callers; not the platform itself.
package kd.bos.designer.property;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The dialog's OK button "btnok" hands the dialog's value back through returnData().
 */
public abstract class AbstractPropertyPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((kd.bos.form.control.Control) evt.getSource()).getKey())) {
            returnData();
        }
    }

    protected void returnData() {
    }
}
