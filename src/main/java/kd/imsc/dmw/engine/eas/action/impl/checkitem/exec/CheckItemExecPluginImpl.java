/*
 * Runs a check item through a plugin class named in the config, passing it the plugin parameter
 * object.
 */
package kd.imsc.dmw.engine.eas.action.impl.checkitem.exec;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.IMigrateCheckItemPlugin;
import kd.imsc.dmw.utils.PluginInstanceUtil;

/**
 * 执行插件方式的校验检查项
 *
 */
public class CheckItemExecPluginImpl implements ICheckItemExec {

    private String pluginName;

    private CheckItemPluginParam param;

    public CheckItemExecPluginImpl(String pluginName, CheckItemPluginParam param) {
        this.pluginName = pluginName;
        this.param = param;
    }

    @Override
    public CheckItemLog doCheck() {
        // 反射创建策略
        IMigrateCheckItemPlugin checkItemPlugin = (IMigrateCheckItemPlugin) PluginInstanceUtil.newStrategy(pluginName);

        // 执行校验检查项
        return checkItemPlugin.doExecute(param);
    }

}
