/*
 * Confirmation dialog that reports back to its parent only when confirmed. Clicking btnok sets
 * transmit and closes the dialog; beforeClosed then returns the caller's row, while any other way
 * of closing returns nothing.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * 修复成功或失败弹出二次确认框
 */
public class RepairConfirmEditPlugin extends ImbdDymicTplEditPlugin {

    private static final String BTN_OK = "btnok";
    /**
     * Per-instance flag that stays false unless btnok was clicked; it is what separates confirming
     * from dismissing.
     */
    private boolean transmit = false;//是否将参数传递到父页面

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (transmit) {
            Map<String, Object> map = new HashMap<>(2);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            int row = (int) formShowParameter.getCustomParam("row");
            map.put("row", row);
            this.getView().returnDataToParent(map);
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(BTN_OK)) {
            transmit = true;
            this.getView().close();
        }
    }
}
