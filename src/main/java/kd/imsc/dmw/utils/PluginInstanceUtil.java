/*
 * Creates an object from a class name given as a string, delegating to TypesContainer and
 * returning it as whatever type the caller assigns it to.
 */
package kd.imsc.dmw.utils;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 插件实例工具类
 **/
public class PluginInstanceUtil {


    private static final Log logger = LogFactory.getLog(PluginInstanceUtil.class);

    public static <T> T newStrategy(String className) {
        try {
            // Surrounding whitespace in the name is dropped first; a null name fails here and is
            // handled by the catch below like any other failure.
            return TypesContainer.createInstance(className.trim());
        } catch (Exception e) {
            logger.error("构建插件异常", e);
            throw new KDBizException(String.format(ResManager.loadKDString("构建插件(%s)异常。", "DmigPluginFactory_0", "imsc-dmw-platform"), className));
        }
    }
}
