/*
 * Groups keys by form in nested holders: the import target, the import label, the scheme guide,
 * and the field mapping form with its field entry and tree holders. Every holder except TreeEntity
 * and FieldEntity has a FORMID beginning with "dmw_", and the other members are plain key strings.
 * The same text often appears in several holders and classes, for example "name", "number" and
 * "formula", so find a key through the holder for the form in use rather than by its value alone.
 */
package kd.imsc.dmw.consts;

public class SchemeMappingOpConst {
   /**
    * Keys of the "dmw_importtarget" form. FORMID is the form key and the other seven members are
    * field keys of that form.
    */
   public static final class ImportTarget {
       // 标识
       public static final String FORMID = "dmw_importtarget";
       // 名字
       public static final String NAME = "name";
       // 目标单据标识
       public static final String TARGET_FORMID = "target_formid";
       // 导入单据标准
       public static final String IMPORTCODE = "importcode";
       // 多sheet导入方式
       public static final String IMPORTWAY = "importway";
       // 分录主表字段(选择目标单据后->获取本单据的关联基础多选字段)
       public static final String MULREPLACEFIELD = "mulreplacefield";
       // 导入先后顺序
       public static final String ORDER = "order";
       // 实体元数据
       public static final String ENTITYMETA = "entitymeta";
   }

    /**
     * Has only three keys. STDTEMPLATEHYPERLINK is a different key from
     * MultiImpConst.CTRL_TASK_TPL_URL ("tasktplurl").
     */
    public static final class ImportLabel{
        // 标识
        public static final String FORMID = "dmw_importlabel";
        // 标签名称
        public static final String LABEL_NAME = "label_name";
        // 标签模板下载URL
        public static final String STDTEMPLATEHYPERLINK= "stdtemplatehyperlink";
    }

    /**
     * Uses "billno" and "billname" for its number and name fields, where TreeEntity uses "number"
     * and "name", so these keys cannot be swapped between holders.
     */
    public static final class ImportSchemeGuide {
        // 标识
        public static final String FORMID = "dmw_importschemeguide";
        // 单据编号
        public static final String BILLNO = "billno";
        // 方案名称
        public static final String BILLNAME = "billname";
        // 使用目标对象
        public static final String TARGETOBJS = "targetobjs";
        // 使用状态
        public static final String USESTATUS = "usestatus";
        // 共享状态
        public static final String SHARESTATUS = "sharestatus";
        // 方案描述
        public static final String SCHEMEDESC = "schemedesc";
        // 方案文件
        public static final String SCHEME_ATTACHMENT = "scheme_attachment";
    }

    public static class ImportFieldMapping {
        public static final String FORMID = "dmw_schemefieldmapping";

        /**
         * STD_IMPORT_WAY and STD_IMPORT_RELE end with the same text as SchemeConstant's
         * IMPORT_WAY_KEY and IMPORT_RELE_KEY suffixes, but they are separate literals and not
         * built from those constants.
         */
        public static final String STD_IMPORT_WAY = "std_import_way";
        public static final String MUL_TEMPLATE_SHEET_COMBO = "mul_template_sheet_combo";
        public static final String SHEET_RELE_COMBO = "sheet_rele_combo";
        public static final String STD_IMPORT_RELE = "std_import_rele";

        public static class FieldEntity{
            public static final String ENTRYENTITY = "entryentity";
            public static final String STDFIELDNAME = "stdfieldname";
            public static final String STDFIELDREQUIRED = "stdfieldrequired";
            public static final String STDFIELDID = "stdfieldid";
            public static final String SHEETFIELD = "sheetfield";
            /**
             * Same value as ImpSchemeConst.SUBENTRYENTITY.STDPARTNAME and
             * MultiImpConst.CTRL_SUBENTRY_STDPARTNAME.
             */
            public static final String STDPARTNAME = "stdpartname";
            /**
             * Unlike the keys around it, this is a value: the one-character string "1". A required
             * check therefore compares text with equals("1") instead of testing a boolean.
             */
            public static final String  REQUIRED = "1";     // 必填项
            /**
             * Same text "billhead" as InitTemplateConst.BILL_HEAD.
             */
            public static final String STDBILLHEAD = "billhead";

            /**系统值*/
            public static final String SELECTVALUE = "selectvalue";

            public static final String FORMULADESC = "formuladesc";

            public static final String FORMULA = "formula";

            public static final String FORMULA_TAG = "formula_tag";

        }

        /**
         * Holds the tree node fields (level, longnumber, isleaf, parent, id, number, name), the
         * list, filter and three tree button control keys, and the "cloud" and "checkgroup" keys.
         * It has no FORMID.
         */
        public static class TreeEntity {
            public static final String LEVEL = "level";
            public static final String LONGNUMBER = "longnumber";
            public static final String ISLEAF = "isleaf";
            public static final String PARENT = "parent";
            public static final String ID = "id";
            public static final String BILLLISTAP = "billlistap";
            public static final String FILTERCONTAINERAP = "filtercontainerap";
            public static final String TREE_BTNNEW = "btnnew";
            public static final String TREE_BTNEDIT = "btnedit";
            public static final String TREE_BTNDEL = "btndel";
            public static final String NUMBER = "number";
            public static final String NAME = "name";
            /**
             * This is an entity name with the "bos_" prefix, like
             * InitTemplateConst.PAGE_ENTITY_OBJECT, and not a field key.
             */
            public static final String BOS_ENTITYMETA = "bos_entitymeta";
            public static final String CLOUD = "cloud";
            public static final String CHECKGROUP = "checkgroup";
        }
    }
}
