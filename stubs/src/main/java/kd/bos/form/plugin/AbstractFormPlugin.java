// Stand-in for the platform's form plug-in base, written for this project's callers; not the platform itself.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/**
 * The form host hands the plug-in its view.
 */
public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public <T> T getControl(String key) {
        return getView().getControl(key);
    }
}
