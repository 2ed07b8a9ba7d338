// Stand-in for the platform's close callback of a child form, written for this project's callers; not the platform itself.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Names the plug-in (object or class name) and the action id its closedCallBack receives.
 */
public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }
}
