/*
 * Creates IDataAlerter implementations from a class-name string, so callers choose the alert logic
 * by name.
 */
package kd.imsc.dmw.helper.alerter;

import kd.bos.dataentity.TypesContainer;

/**
 * 告警器对象创建工厂
 *
 */
public class DataAlerterFactory {

    private DataAlerterFactory() {
        throw new IllegalStateException("Utility class");
    }


    /**
     * 创建告警器
     * @param className 告警器类名
     * @return IDataAlerter 告警器对象
     */
    public static IDataAlerter getDataAlerterWithClassName(String className) {
        // A class that does not implement IDataAlerter fails this cast with a ClassCastException.
        return (IDataAlerter) TypesContainer.createInstance(className);
    }
}
