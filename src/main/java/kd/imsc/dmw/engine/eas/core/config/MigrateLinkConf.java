/*
 * Wraps a database link object, created only through build, and exposes its "number" field as the
 * link number.
 */
package kd.imsc.dmw.engine.eas.core.config;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成云数据库链接配置
 */
public class MigrateLinkConf extends AbstractObjConfig {

    private MigrateLinkConf(DynamicObject obj) {
        super(obj);
    }

    public static MigrateLinkConf build(DynamicObject obj) {
        return new MigrateLinkConf(obj);
    }

    public String getLinkNum() {
        return getObj().getString("number");
    }


}
