/*
 * Wraps a DynamicObject as the base for config classes, exposing the object and its primary key
 * cast to Long.
 */
package kd.imsc.dmw.engine.eas.core.config;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 抽象类
 */
public class AbstractObjConfig {

    private DynamicObject dynaObj = null;

    public AbstractObjConfig(DynamicObject obj) {
        this.dynaObj = obj;
    }

    public DynamicObject getObj() {
        return dynaObj;
    }

    public Long getObjId() {
        return (Long) dynaObj.getPkValue();
    }
}
