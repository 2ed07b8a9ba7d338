/*
 * Holds an integration scheme's DynamicObject together with a scheme type and an entry id supplied
 * by the caller. Instances come only from build, because the constructor is private. The scheme
 * number is read from the object's "number" field on each call.
 */
package kd.imsc.dmw.engine.eas.core.config;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成云方案配置
 */
public class MigrateIscSchemeConfig extends AbstractObjConfig {

    private final String schemeType;
    private final long entryId;

    public String getSchemeNumber() {
        return getObj().getString("number");
    }

    public long getEntryId() {
        return entryId;
    }

    public String getSchemeType() {
        return schemeType;
    }

    private MigrateIscSchemeConfig(DynamicObject obj, String schemeType, long entryId) {
        super(obj);
        this.schemeType = schemeType;
        this.entryId = entryId;
    }

    public static MigrateIscSchemeConfig build(DynamicObject obj, String schemeType, long entryId) {
        return new MigrateIscSchemeConfig(obj, schemeType, entryId);
    }


}
