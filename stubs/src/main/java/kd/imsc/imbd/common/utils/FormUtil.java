// Stand-in for the neighbouring app's form helper, written for this project's callers; not that app itself.
package kd.imsc.imbd.common.utils;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormUtil {

    /** The plug-in (a form plug-in) hears the F7 selection of these basedata fields. */
    public static void addF7Listener(BeforeF7SelectListener plugin, String... keys) {
        for (String key : keys) {
            BasedataEdit edit = ((AbstractFormPlugin) plugin).getControl(key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(plugin);
            }
        }
    }

    public static void updateView(IFormView view, String... keys) {
        for (String key : keys) {
            view.updateView(key);
        }
    }
}
