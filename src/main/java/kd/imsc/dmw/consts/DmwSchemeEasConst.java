/*
 * Keys for the migration scheme form. They cover the object entries, the sequence controls
 * (update, custom sort, default sort and the default and execution sort numbers), the object
 * dependencies, the tree entry and the integration type fields. MODEL_INIT "A" and MODEL_ALL "B"
 * are the two scheme model codes, with INIT_SCHEME and ALL_SCHEME as their keys. SOURCE_OBJECT is
 * deprecated and kept only for existing references.
 */
package kd.imsc.dmw.consts;

public class DmwSchemeEasConst {
    public static final String NAME = "name";
    public static final String MIGRATE_OBJECT = "migrateobject";
    /**
     * 已废弃
     */
    @Deprecated
    public static final String SOURCE_OBJECT = "sourceobject";
    /**
     * Keys for the sequence controls.
     */
    public static final String UPDATE_SEQUENCE = "updatesequence";
    public static final String SORT_BY_SEQUENCE = "sortbysequence";
    public static final String SORT_BY_DEFAULT = "sortbydefault";
    public static final String SORTNUM = "sortnum";
    public static final String EAS_OBJECT_RELYS = "easobjectrelys";
    // 默认排序
    public static final String SORTNUM_DEFAULT = "sortnumdefault";
    // 执行排序
    public static final String SORTNUM_EXEC = "sortnumexec";
    public static final String MIGRATION_MODEL = "migrationmodel";
    public static final String STATUS = "status";
    public static final String TREE_ENTRYENTITY = "treeentryentity";
    public static final String ALL_INTEGRAT_TYPE = "allintegrattype";
    public static final String INIT_INTEGRAT_TYPE = "initintegrattype";

    public static final String INIT_SCHEME = "initscheme";
    public static final String ALL_SCHEME = "allscheme";
    /**
     * 初始化迁移方案
     */
    public static final String MODEL_INIT = "A";
    /**
     * 全量迁移方案
     */
    public static final String MODEL_ALL = "B";
}
