/*
 * Creates IDataChecker implementations from a class-name string, so callers choose the validation
 * logic by name.
 */
package kd.imsc.dmw.helper.checker;

import kd.bos.dataentity.TypesContainer;

/**
 * 数据校验器创建工厂
 *
 */
public class DataCheckerBuilderFactory {

    private DataCheckerBuilderFactory() {
        throw new IllegalStateException("Utility class");
    }


    /**
     * 创建数据校验器
     * @param className 数据校验器类名
     * @return IDataChecker 数据校验器
     */
    public static IDataChecker getDataCheckerWithClassName(String className) {
        // A class that does not implement IDataChecker fails this cast with a ClassCastException.
        return (IDataChecker) TypesContainer.createInstance(className);
    }
}
