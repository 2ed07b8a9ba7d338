// Stand-in for the platform's close callback of a child form, written for this project's callers; not the platform itself.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Names the parent's plug-in (by object or class name) and the action id its closedCallBack receives.
 */
public class CloseCallBack {

    private final String className;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    @com.alibaba.fastjson.annotation.JSONCreator
    public CloseCallBack(@com.alibaba.fastjson.annotation.JSONField(name = "className") String className,
            @com.alibaba.fastjson.annotation.JSONField(name = "actionId") String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
