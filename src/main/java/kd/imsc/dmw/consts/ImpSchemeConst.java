/*
 * Holds the string keys of the scheme entity "dmw_impscheme" in three nested holders: header
 * fields, the file-template entry rows and the field-mapping sub-entry rows. There are no methods
 * or mutable state, only compile-time String constants, so referencing classes get the values
 * inlined and must be recompiled when a value changes. Many values carry the same text as keys in
 * MultiImpConst and SchemeMappingOpConst, and the copies stay equal only if they are edited
 * together.
 */
package kd.imsc.dmw.consts;

/**
 * @description 迁移方案单据字段常量
 */
public class ImpSchemeConst {
    /**
     * 单据头字段
     */
    public static class IMP_SCHEME_BILLHEAD {
        public static final String IPTM_SCHEME_ENTITY = "dmw_impscheme";
        /**
         * 单据字段
         */
        public static final String NUMBER = "number";
        public static final String NAME = "name";
        public static final String STATUS = "status";
        public static final String CREATOR = "creator";
        public static final String MODIFIER = "modifier";
        public static final String ENABLE = "enable";
        public static final String CREATETIME = "createtime";
        public static final String MODIFYTIME = "modifytime";
        public static final String DESC = "desc";
        public static final String TARMETA = "tarmeta";
        public static final String SHARED = "shared";
        public static final String AUDITOR = "auditor";
        public static final String AUDITTIME = "audittime";
        public static final String DISABLER = "disabler";
        public static final String DISABLEDATE = "disabledate";
        /**
         * 云产品方案文件，模板、映射
         */
        public static final String MODELINFO = "modelinfo";
        /**
         * The value is MODELINFO with "_tag" appended, the same suffix pattern as FORMULA_TAG in
         * the sub-entry holder below.
         */
        public static final String MODELINFOTAG = "modelinfo_tag";
        /**
         * Same text as MultiImpConst.ATTACHMENT_PANEL.
         */
        public static final String ATTACHMENTPANELAP = "attachmentpanelap";
    }

    /**
     * 文件模板设置分录
     */
    public static class ENTRYENTITY {
        /**分录*/
        public static final String ENTRYENTITY_ENTITY = "entryentity";
        /**分录字段*/
        /**对应sheet名**/
        public static final String SOURCESHEET = "sourcesheet";
        /**
         * The value is SOURCESHEET with "view" appended, but it is its own literal and is not
         * built from SOURCESHEET at runtime.
         */
        public static final String SOURCESHEETVIEW = "sourcesheetview";
        /**
         * RELPROPNAME, IMPORTTYPE, REPLACEKEYWORD, REPLACEKEYFIELD, BILLENTITY and DEPENDENCY have
         * the same values as the matching CTRL_ENTRY_* keys in MultiImpConst; COLUMNMAPPING and
         * RELPROPFIELD have no counterpart there.
         */
        public static final String RELPROPNAME = "relpropname";
        public static final String IMPORTTYPE = "importtype";
        public static final String REPLACEKEYWORD = "replacekeyword";
        public static final String BILLENTITY = "billentity";
        public static final String COLUMNMAPPING = "columnmapping";
        public static final String REPLACEKEYFIELD = "replacekeyfield";
        public static final String RELPROPFIELD = "relpropfield";
        public static final String DEPENDENCY = "dependency";
        /**
         * Same text as InitTemplateConst.ENTITY_NAME.
         */
        public static final String ENTITYNAME = "entityname";
    }
    /**字段映射分录*/
    public static class SUBENTRYENTITY{
        /**分录*/
        public static final String SUBENTRYENTITY_ENTITY = "subentryentity";
        /**分录字段*/
        public static final String FIELDNUMBER = "fieldnumber";
        /**
         * Together with FIELDNUMBER above, these keys have the same values as the CTRL_SUBENTRY_*
         * keys in MultiImpConst, and STDPARTNAME, SELECTVALUE and the three formula keys also
         * match FieldEntity in SchemeMappingOpConst.
         */
        public static final String FIELDNAME = "fieldname";
        public static final String TEXTFIELD = "textfield";
        public static final String STDPARTNAME = "stdpartname";
        public static final String STDFIELDATTR = "stdfieldattr";
        public static final String MUSTINPUT = "mustinput";
        public static final String SELECTVALUE = "selectvalue";
        public static final String FORMULADESC = "formuladesc";
        public static final String FORMULA = "formula";
        public static final String FORMULA_TAG = "formula_tag";
    }
}
