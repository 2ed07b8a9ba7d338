/*
 * Maps each standard import field of a target form to a column from one or more sheets of an Excel
 * template, or to a formula built in the botp_formula editor. Setup in afterCreateNewData fills
 * these in order: the sheet and import-way choices, the column combo, a formula field tree, then
 * the mapping rows. Later edits go through propertyChanged, which rebuilds the columns, the fields
 * common to all sheets and the tree whenever the sheet selection changes. State is shared with the
 * parent view through its page cache, under keys prefixed by the target form id. It holds the
 * selected sheets, the sheet relation field, the import way and key fields, the column map, the
 * formula map and the tree JSON. With those maps the rows can be rebuilt, and stale mappings
 * dropped, when the form reopens or the template changes.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.FieldMappingModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeMappingInfoModel;
import kd.imsc.dmw.enums.SelectValueEnum;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.DynamicFlexPanelControlProxy;
import kd.imsc.dmw.helper.ImportExcelReadHelper;
import kd.imsc.dmw.helper.TemplateMappingHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * @Description 映射设置页
 * <p>
 * 通过根子节点分隔多页签和单页签模板的数据展示
 * 多页签-树型控件：{表头：子节点[页签：孙子节点[字段1]]}
 */
public class ImportFieldMappingFormPlugin extends AbstractBaseMappingFormPlugin {
    /**
     * Logger used only to record the thread name when the form's data is created.
     */
    private static final Log logger = LogFactory.getLog(ImportFieldMappingFormPlugin.class);

    /**
     * JSON property names for the tree nodes that createNodeJsonObj builds and
     * initFormulaTreeNodes caches for the formula editor page.
     */
    private static final String NODE_ID = "id";
    private static final String NODE_TEXT = "text";
    private static final String NODE_LONGTEXT = "longText";
    private static final String NODE_PARENTID = "parentid";
    private static final String NODE_CHILDREN = "children";
    private static final String NODE_ISOPENED = "isOpened";
    private static final String NODE_LABELPARA = "labelPara";
    private static final String NODE_CHECKABLE = "checkable";
    private static final String NODE_DISABLED = "disabled";
    private static final String NODE_LABELSHOWTYPE = "labelShowType";
    private static final String NODE_LEAF = "leaf";
    private static final String NODE_EXPEND = "expend";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加click事件
        this.addClickListeners("formuladesc");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        logger.info("ThreadName {}", Thread.currentThread().getName());
        // The setValue calls between beginInit and endInit run as initialization, not as user
        // edits that propertyChanged would have to mirror into the cache.
        getModel().beginInit();
        //获取父页面缓存
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        // A saved scheme passed in as the imp_m_info custom parameter takes priority. Without one,
        // the state comes from the parent cache, which initFieldWayArea has already checked
        // against the template's current sheets.
        ViewSchemeMappingInfoModel infoModel = getSchemeMappingInfoModel();
        initFieldWayArea(infoModel);
        // The sheet string may carry a leading and a trailing comma, for example
        // ",Sheet1,Sheet2,"; getMulSheetNames reduces it to the sheet names.
        String sheet = infoModel == null ? pageCache.get(this.getTargetFormId() + "_sheet") : infoModel.getMulSheets();
        //读取选中的页签
        String[] selectSheets = getMulSheetNames(sheet);

        List<ComboItem> comboItemList = initExcelDocComboItem(selectSheets);

        initFormulaTreeNodes(selectSheets);

        initFieldMapping(comboItemList, selectSheets);

        String targetFormId = this.getTargetFormId();
        initKeyFields(targetFormId);

        getModel().endInit();
        // Written only after endInit, so that whatever reads this key sees the flag once all the
        // rows and combos are filled.
        pageCache.put(DynamicFlexPanelControlProxy.getFormIdInitEndKey(targetFormId), String.valueOf(true));
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        String formulaJson = (String) returnData;
        if (StringUtils.isNotEmpty(formulaJson)) {
            // The returned JSON is parsed so that its expression and description can be read. An
            // empty expression turns the stored JSON into an empty string, so the row then keeps
            // no formula.
            CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
            if (StringUtil.isEmpty(formula.getExpression())) {
                formulaJson = "";
            }
            // The formula column holds at most the first 500 characters of the JSON, while
            // formula_tag keeps the full text. Code that needs to parse the formula, such as the
            // validation in createFieldMappingEntry, therefore reads formula_tag.
            this.getModel().setValue("formula", formulaJson.length() > 500 ? formulaJson.substring(0, 500) : formulaJson);
            this.getModel().setValue("formula_tag", formulaJson);
            this.getModel().setValue("formuladesc", formula.getExprDesc());
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("formuladesc".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("botp_formula");
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            //填入树节点json
            String treeNodes = pageCache.get(this.getTargetFormId() + "treenodes");
            showParameter.getCustomParams().put("treenodes", treeNodes);
            //填入公式
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String formula = (String) this.getModel().getValue("formula_tag", rowIndex);
            // A row with no formula yet gets the JSON of an empty CRFormula, so the editor always
            // receives a parsable formula.
            if (StringUtils.isEmpty(formula)) {
                formula = SerializationUtils.toJsonString(new CRFormula());
            }
            showParameter.getCustomParams().put("formula", formula);
            //填入函数
            String funcsXML = this.getFuncsXML();
            showParameter.getCustomParams().put("functiontypes", funcsXML);
            //回调
            showParameter.setCloseCallBack(new CloseCallBack(this, "formuladesc"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //添加公式页面的自定义插件
            showParameter.addCustPlugin("kd.bos.ext.imsc.dmw.form.formext.FormulaFormPlugin");
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldName = e.getProperty().getName();
        IPageCache parentPageCache = getView().getParentView().getPageCache();
        //标记页面已编辑
        parentPageCache.put("s_edit", Boolean.toString(true));
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        String newValue = (String) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        String targetFormId = this.getTargetFormId();
        if ("mul_template_sheet_combo".equals(fieldName)) {
            // The _sheet_combos flag in this page's own cache is set to FALSE just before
            // resetMulSheetReleFields restores an old sheet selection with setValue. The change
            // event caused by that restore is swallowed here once, and the flag is set back to
            // TRUE.
            String comboChange = this.getPageCache().get(targetFormId + "_sheet_combos");
            if (String.valueOf(Boolean.FALSE).equals(comboChange)) {
                this.getPageCache().put(targetFormId + "_sheet_combos", String.valueOf(Boolean.TRUE));
                return;
            }
            this.getPageCache().put(targetFormId + "_sheet_combos", String.valueOf(Boolean.TRUE));
            String oldValue = (String) changeData.getOldValue();
            // Clearing every sheet hides the relation combo and clears the column choices and
            // rows. The tree is rebuilt with only the root node, and the old sheets are treated as
            // deleted so their mappings are reported.
            if (StringUtils.isEmpty(newValue)) {
                parentPageCache.put(targetFormId + "_sheet", newValue);
                controlMulSheetVisible(false);
                if (oldValue.startsWith(",")) {
                    oldValue = oldValue.replaceFirst(",", "");
                }
                String[] oldSheets = oldValue.split(",");
                resetExcelDocField(null, oldSheets);
                initFormulaTreeNodes(null);
                return;
            }
            // Multi-select combo values can start with a comma. One leading comma is stripped
            // before splitting, for example ",A,B" becomes ["A","B"].
            if (newValue.startsWith(",")) {
                newValue = newValue.replaceFirst(",", "");
            }
            parentPageCache.put(targetFormId + "_sheet", newValue);
            String[] sheets = newValue.split(",");
            // The relation combo is only meaningful when more than one sheet is selected, because
            // it lists the fields common to all of them.
            controlMulSheetVisible(sheets.length > 1);
            resetMulSheetReleFields(sheets, oldValue, targetFormId, parentPageCache);
            // The tree is rebuilt from the cache, not from the local sheets, because
            // resetMulSheetReleFields may have put the old selection back into the cache when the
            // new sheets had no common field.
            initFormulaTreeNodes(getMulSheetNames(parentPageCache.get(targetFormId + "_sheet")));
            return;
        }
        if ("sheet_rele_combo".equals(fieldName)) {
            parentPageCache.put(targetFormId + "_sheet_rele", newValue);
            return;
        }

        // Import way "new" needs no key fields, so the key field combo is hidden and cleared. An
        // empty way is handled the same way.
        if ("std_import_way".equals(fieldName)) {
            parentPageCache.put(targetFormId + "_import_way", newValue);
            if (StringUtils.isEmpty(newValue)) {
                controlStdImportReleVisible(false);
                return;
            }
            controlStdImportReleVisible(!"new".equals(newValue));
            return;
        }
        if ("std_import_rele".equals(fieldName)) {
            if (StringUtils.isEmpty(newValue)) {
                parentPageCache.put(targetFormId + "_import_rele", null);
                return;
            }
            if (newValue.startsWith(",")) {
                newValue = newValue.replaceFirst(",", "");
            }
            parentPageCache.put(targetFormId + "_import_rele", newValue);

            String[] fieldArray = newValue.split(",");
            // At most five key fields are allowed. A sixth selection shows a tip and restores the
            // previous value of the combo.
            if (fieldArray.length > 5) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u66ff\u6362\u89c4\u5219\u7684\u552f\u4e00\u503c\u9009\u62e9\u4e0d\u80fd\u8d85\u8fc7\u4e94\u4e2a\u5b57\u6bb5\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4\u5b57\u6bb5\u3002", "ImportFieldMappingFormPlugin_1", "imsc-dmw-platform"));
                this.getModel().setValue("std_import_rele", changeData.getOldValue());
                this.getView().updateView("std_import_rele");
            }

        }
        // Records the chosen column for the row's standard field id in the cached column map.
        // createFieldMappingEntry later reads this map to restore the rows.
        if ("sheetfield".equals(fieldName)) {
            String excelFieldMapStr = parentPageCache.get(targetFormId + "_excel_field_map");
            Map<String, String> fieldMappingValue = StringUtils.isEmpty(excelFieldMapStr) ? new HashMap<>(16) : JSON.parseObject(excelFieldMapStr, Map.class);
            String stdField = (String) this.getModel().getValue("stdfieldid", rowIndex);
            fieldMappingValue.put(stdField, newValue);
            parentPageCache.put(targetFormId + "_excel_field_map", JSON.toJSONString(fieldMappingValue));
        } else if ("selectvalue".equals(fieldName) || "formuladesc".equals(fieldName) || "formula".equals(fieldName)) {
            // Any change to the source type or formula stores a snapshot of all four of the row's
            // values (selectvalue, formuladesc, formula, formula_tag) under its standard field id
            // in the cached formula map.
            String stdField = (String) this.getModel().getValue("stdfieldid", rowIndex);

            String formuladescMapStr = parentPageCache.get(targetFormId + "_formuladesc_field_map");
            Map<String, Map<String, String>> formuladescMappingValue = StringUtils.isEmpty(formuladescMapStr) ? new HashMap<>(16) : JSON.parseObject(formuladescMapStr, Map.class);
            Map<String, String> map = new HashMap<>(3);
            String selectValue = (String) this.getModel().getValue("selectvalue", rowIndex);
            map.put("selectvalue", selectValue);
            String formulaDesc = (String) this.getModel().getValue("formuladesc", rowIndex);
            map.put("formuladesc", formulaDesc);
            String formula = (String) this.getModel().getValue("formula", rowIndex);
            map.put("formula", formula);

            String formulaTag = (String) this.getModel().getValue("formula_tag", rowIndex);
            map.put("formula_tag", formulaTag);
            formuladescMappingValue.put(stdField, map);
            parentPageCache.put(targetFormId + "_formuladesc_field_map", JSON.toJSONString(formuladescMappingValue));
            if ("selectvalue".equals(fieldName)) {
                // A row uses either a column or a formula, never both. Choosing the formula type
                // clears the column, and any other type clears the three formula fields.
                if (SelectValueEnum.FORMULA.getValue().equals(newValue)) {
                    this.getModel().setValue("sheetfield", null, rowIndex);
                } else {
                    this.getModel().setValue("formuladesc", null, rowIndex);
                    this.getModel().setValue("formula", null, rowIndex);
                    this.getModel().setValue("formula_tag", null, rowIndex);
                }
            } else if ("formuladesc".equals(fieldName) && StringUtil.isEmpty(newValue)) {
                this.getModel().setValue("formula", null, rowIndex);
                this.getModel().setValue("formula_tag", null, rowIndex);
            }
        }

    }

    /**
     * 初始化多文档的sheet数据
     */
    private void initSheetComboItems() {
        List<String> sheetList = getSheetNameItems();
        List<ComboItem> comboItemList = new ArrayList<>(sheetList.size());
        for (String s : sheetList) {
            ComboItem item = new ComboItem(new LocaleString(s), s);
            comboItemList.add(item);
        }
        ComboEdit mulSheetComboField = this.getControl("mul_template_sheet_combo");
        mulSheetComboField.setComboItems(comboItemList);
    }

    /**
     * Returns null when no saved scheme was passed to this form. initFieldWayArea and
     * afterCreateNewData then fall back to the parent page cache.
     */
    private ViewSchemeMappingInfoModel getSchemeMappingInfoModel() {
        JSONObject mappingObj = (JSONObject) this.getView().getFormShowParameter().getCustomParam("imp_m_info");
        if (mappingObj == null) {
            return null;
        }
        return mappingObj.toJavaObject(ViewSchemeMappingInfoModel.class);
    }

    /**
     * 初始化字段模板化方式
     */
    private void initFieldWayArea(ViewSchemeMappingInfoModel infoModel) {
        this.initSheetComboItems();
        if (infoModel != null) {
            boolean showMulSheetVisible = false;
            getModel().setValue("mul_template_sheet_combo", infoModel.getMulSheets());
            // Multi-sheet mode: more than one sheet is stored, with or without a leading comma.
            boolean isMulSheets = getMulSheetNames(infoModel.getMulSheets()).length > 1;
            // The relation combo is shown only for a multi-sheet selection that has a relation
            // value, even an empty one. Its items and value are filled only when that value is
            // non-empty.
            showMulSheetVisible = infoModel.getSheetReleValue() != null && isMulSheets;
            controlMulSheetVisible(showMulSheetVisible);
            if (showMulSheetVisible && StringUtils.isNotEmpty(infoModel.getSheetReleValue())) {
                this.initMulSheetReleFields(getMulSheetNames(infoModel.getMulSheets()));
                getModel().setValue("sheet_rele_combo", infoModel.getSheetReleValue());
            }
            String importWay = infoModel.getImportWay();
            // Every import way other than "new", including a null one, shows the key field combo
            // and fills it from the scheme's key fields.
            boolean showImportReleVisible = !"new".equals(importWay);
            controlStdImportReleVisible(showImportReleVisible);
            if (showImportReleVisible) {
                getModel().setValue("std_import_rele", infoModel.getKeyFields());
            }

            getModel().setValue("std_import_way", importWay);
        } else {
            String targetFormId = this.getTargetFormId();
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            initCacheSheet(targetFormId, pageCache);

            String cacheImportWay = pageCache.get(targetFormId + "_import_way");
            String cacheImportRele = pageCache.get(targetFormId + "_import_rele");
            // A cached import way means this page was opened before in the same parent session.
            // The cached way and key fields are restored and the default record is not read.
            if (StringUtils.isNotEmpty(cacheImportWay)) {
                getModel().setValue("std_import_way", cacheImportWay);
                getModel().setValue("std_import_rele", cacheImportRele);
                this.getView().setVisible(!"new".equals(cacheImportWay), "std_import_rele");
                return;
            }
            // With no cache and no scheme, the target form's default import target record supplies
            // the import way and the key fields, stored as mulreplacefield. Both are then cached
            // so a reopened page restores them.
            DynamicObject dyDefault = TemplateMappingHelper.getImportTargetDyByFormId(this.getTargetFormId());
            if (dyDefault == null) {
                return;
            }
            String importWay = dyDefault.getString("importway");
            getModel().setValue("std_import_way", importWay);
            String keyFields = dyDefault.getString("mulreplacefield");
            // Here visibility depends on whether key fields exist, not on the import way as in the
            // other paths.
            this.getView().setVisible(StringUtils.isNotEmpty(keyFields), "std_import_rele");
            getModel().setValue("std_import_rele", StringUtils.isEmpty(keyFields) ? null : keyFields);
            pageCache.put(targetFormId + "_import_way", importWay);
            pageCache.put(targetFormId + "_import_rele", StringUtils.isEmpty(keyFields) ? null : keyFields);
        }

    }

    /**
     * Checks the cached sheet selection against the template's current sheets and writes the
     * result back to both the cache and the combo. Sheets no longer in the template are dropped,
     * and the relation field is kept only while it is still common to the remaining sheets.
     */
    private void initCacheSheet(String targetFormId, IPageCache pageCache) {
        boolean showMulSheetVisible = false;
        List<String> sheetNameItems = getSheetNameItems();
        String cacheSheet = pageCache.get(targetFormId + "_sheet");
        String cacheSheetRele = pageCache.get(targetFormId + "_sheet_rele");
        if (StringUtils.isEmpty(cacheSheet)) {
            controlMulSheetVisible(false);
            return;
        }
        // Only names still present in the template survive. For example, cached "A,B,C" with
        // template sheets A and C gives [A, C].
        List<String> sheetList = Arrays.stream(cacheSheet.split(",")).filter(sheetNameItems::contains).collect(Collectors.toList());
        if (!sheetList.isEmpty()) {
            // The surviving names are stored with a trailing comma, for example "A,C,".
            // getMulSheetNames drops the empty last part when splitting.
            cacheSheet = String.join(",", sheetList) + ",";
            showMulSheetVisible = sheetList.size() > 1;
            if (showMulSheetVisible) {
                List<String> sameFields = this.initMulSheetReleFields(this.getMulSheetNames(cacheSheet));
                if (sameFields.isEmpty()) {
                    cacheSheetRele = null;
                } else {
                    // When the cached relation field is no longer common to the sheets, the first
                    // common field replaces it.
                    cacheSheetRele = sameFields.contains(cacheSheetRele) ? cacheSheetRele : sameFields.get(0);
                }
            } else {
                cacheSheetRele = null;
            }
        } else {
            cacheSheet = null;
            cacheSheetRele = null;
        }
        pageCache.put(targetFormId + "_sheet", cacheSheet);
        getModel().setValue("mul_template_sheet_combo", cacheSheet);
        pageCache.put(targetFormId + "_sheet_rele", cacheSheetRele);
        getModel().setValue("sheet_rele_combo", cacheSheetRele);
        controlMulSheetVisible(showMulSheetVisible);
    }

    /**
     * Collects, for the given sheets, the column values as the mapping rows store them in
     * excelFields, and the formula variable key sheetNumber.columnLetter mapped to the column
     * value in formulaFieldMap. Nothing is collected when both cached maps are empty, because then
     * there is no stored mapping to check.
     */
    private void getExcelField(String[] sheets, List<String> excelFields, Map<String, String> formulaFieldMap) {
        String targetFormId = this.getTargetFormId();
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String excelFieldMapStr = pageCache.get(targetFormId + "_excel_field_map");
        Map<String, String> fieldMappingValue = StringUtils.isEmpty(excelFieldMapStr) ? new HashMap<>(16) : JSON.parseObject(excelFieldMapStr, Map.class);
        String formuladescMapStr = pageCache.get(targetFormId + "_formuladesc_field_map");
        Map<String, Map<String, String>> formuladescMappingValue = StringUtils.isEmpty(formuladescMapStr) ? new HashMap<>(16) : JSON.parseObject(formuladescMapStr, Map.class);
        if (!(fieldMappingValue.isEmpty() && formuladescMappingValue.isEmpty())) {
            ImportTemplateReadInfoModel templateInfoModel = getTemplateInfoModel();
            if (templateInfoModel == null) {
                return;
            }
            boolean isMulSheet = sheets.length > 1;
            for (String sheet : sheets) {
                List<ExcelFieldInfoModel> infoModels = templateInfoModel.getSheetTemplateMap().get(sheet);
                if (infoModels == null || infoModels.isEmpty()) {
                    continue;
                }
                for (ExcelFieldInfoModel infoModel : infoModels) {
                    // Uses the same format as the column combo, so a cached mapping can be
                    // compared with it directly. With several sheets the value is "Sheet.Column",
                    // with one sheet just "Column".
                    String excelField = isMulSheet ? sheet + "." + infoModel.getValue() : infoModel.getValue();
                    excelFields.add(excelField);
                    // These keys are built the same way as the column ids in the formula tree. A
                    // formula variable that finds no key here refers to a column that no longer
                    // exists.
                    formulaFieldMap.put(String.join(".", infoModel.getSheetNumber(), infoModel.getColumnLetter()), infoModel.getValue());
                }
            }
        }
    }

    /**
     * 创建映射关系分录实体
     *
     * @param stdFieldList 标准模板字段集合
     * @param excelFields  可选项字段集合
     * @return 无需重新设置值的模板字段集合
     */
    private Set<String> createFieldMappingEntry(List<FieldMappingModel> stdFieldList, List<String> excelFields, Map<String, String> formulaFieldMap, List<String> clearFieldList) {
        String selectValue = null;
        String formulaDesc = null;
        String formulaJson = null;
        String formulaJsonTag = null;
        String excelField = null;
        Set<String> unChangeStdFieldSet = new HashSet<>(16);
        String targetFormId = this.getTargetFormId();
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String excelFieldMapStr = pageCache.get(targetFormId + "_excel_field_map");
        Map<String, String> fieldMappingValue = StringUtils.isEmpty(excelFieldMapStr) ? new HashMap<>(16) : JSON.parseObject(excelFieldMapStr, Map.class);

        String formuladescMapStr = pageCache.get(targetFormId + "_formuladesc_field_map");
        Map<String, Map<String, String>> formuladescMappingValue = StringUtils.isEmpty(formuladescMapStr) ? new HashMap<>(16) : JSON.parseObject(formuladescMapStr, Map.class);
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");

        for (FieldMappingModel model : stdFieldList) {
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("stdfieldid", model.getStdFieldId());
            dynamicObject.set("stdpartname", model.getStdPartName());
            dynamicObject.set("stdfieldname", model.getStdFieldName());
            // stdfieldrequired is set to "1" when the model's isNull() returns true, and to null
            // otherwise.
            dynamicObject.set("stdfieldrequired", !model.isNull() ? null : "1");
            dynamicObject.set("billhead", model.isPartHead());
            excelField = null;
            if (!fieldMappingValue.isEmpty()) {
                String cacheExcelField = fieldMappingValue.get(model.getStdFieldId());
                // A cached column survives only while the current template still offers it.
                // Otherwise the row starts empty, and if a column had been set, the field's name
                // is reported as cleared.
                if (excelFields.contains(cacheExcelField)) {
                    excelField = cacheExcelField;
                    unChangeStdFieldSet.add(model.getStdFieldId());
                } else if (clearFieldList.size() < 11 && StringUtil.isNotEmpty(cacheExcelField)) {
                    clearFieldList.add(dynamicObject.getString("stdfieldname"));
                }
                // Writes the result back so the cache ends up with null for standard fields whose
                // column was dropped.
                fieldMappingValue.put(model.getStdFieldId(), excelField);
            }
            dynamicObject.set("sheetfield", excelField);

            selectValue = SelectValueEnum.SOURCEFIELD.getValue();
            formulaDesc = null;
            formulaJson = null;
            formulaJsonTag = null;
            Map<String, String> map = formuladescMappingValue.get(model.getStdFieldId());
            // A cached formula entry restores the row's type and formula values, and counts the
            // row as unchanged until the check below proves the formula stale.
            if (!CommonUtils.isNull(map)) {

                selectValue = map.get("selectvalue");
                formulaDesc = map.get("formuladesc");
                formulaJson = map.get("formula");
                formulaJsonTag = map.get("formula_tag");
                unChangeStdFieldSet.add(model.getStdFieldId());

                String formulaFieldDesc = map.get("formuladesc");
                String formulaFieldDescTag = map.get("formula_tag");

                if (StringUtil.isNotEmpty(formulaFieldDesc) && StringUtil.isNotEmpty(formulaFieldDescTag)) {
                    CRFormula crFormula = SerializationUtils.fromJsonString(formulaFieldDescTag, CRFormula.class);
                    // The formula stays valid only if every variable, for example "S2.C", still
                    // maps to a column, and that column's name appears in the stored description.
                    // The description must also equal the expression as tranExpression renders it
                    // from the current tree.
                    String[] fieldStrings = FormulaEngine.extractVariables(crFormula.getExpression());
                    boolean isContain = true;
                    for (String fieldStr : fieldStrings) {
                        if (!formulaFieldMap.containsKey(fieldStr) || formulaFieldDesc.indexOf(formulaFieldMap.get(fieldStr)) < 0) {
                            isContain = false;
                            break;
                        }
                    }
                    if (isContain) {
                        isContain = formulaFieldDesc.equals(tranExpression(crFormula.getExpression()));
                    }
                    // A stale formula is dropped entirely: the row falls back to a source column
                    // with no formula, and the field is reported as cleared.
                    if (!isContain) {
                        selectValue = SelectValueEnum.SOURCEFIELD.getValue();
                        formulaDesc = null;
                        formulaJson = null;
                        formulaJsonTag = null;
                        unChangeStdFieldSet.remove(model.getStdFieldId());
                        if (clearFieldList.size() < 11) {
                            clearFieldList.add(dynamicObject.getString("stdfieldname"));
                        }
                    }
                }

                map.put("selectvalue", selectValue);
                map.put("formuladesc", formulaDesc);
                map.put("formula", formulaJson);
                map.put("formula_tag", formulaJsonTag);
                formuladescMappingValue.put(model.getStdFieldId(), map);
            }
            dynamicObject.set("selectvalue", selectValue);
            dynamicObject.set("formuladesc", formulaDesc);
            dynamicObject.set("formula", formulaJson);
            dynamicObject.set("formula_tag", formulaJsonTag);
        }
        // Saves both maps even when nothing changed, so that dropped columns and formulas no
        // longer appear in the cache.
        pageCache.put(targetFormId + "_excel_field_map", JSON.toJSONString(fieldMappingValue));
        pageCache.put(targetFormId + "_formuladesc_field_map", JSON.toJSONString(formuladescMappingValue));
        return unChangeStdFieldSet;
    }

    /**
     * Builds the mapping rows for the target form's standard fields, restores valid cached
     * mappings, reports what was cleared, and auto-matches the rest. A DmwImptException from any
     * step is shown as an error notification rather than thrown.
     */
    private void initFieldMapping(List<ComboItem> comboItemList, String[] sheets) {
        try {
            String targetFormId = this.getTargetFormId();
            List<FieldMappingModel> stdFieldList = TemplateMappingHelper.getStdTemplateFieldList(targetFormId, this.getTargetFormName());
            // With no standard fields there are no rows to build, and no notification is shown.
            if (stdFieldList == null || stdFieldList.isEmpty()) {
                return;
            }
            List<String> excelFields = new ArrayList<>(16);
            Map<String, String> formulaFieldMap = new HashMap<>(16);
            getExcelField(sheets, excelFields, formulaFieldMap);
            //创建映射关系分录实体
            List<String> clearFieldList = new ArrayList<>(16);
            Set<String> unChangeStdFieldSet = createFieldMappingEntry(stdFieldList, excelFields, formulaFieldMap, clearFieldList);
            String msg = "";
            if (!clearFieldList.isEmpty()) {
                // Eleven names mean that more were cleared than are listed. The extra name is
                // removed and the message variant ImportFieldMappingFormPlugin_3 is used instead
                // of ImportFieldMappingFormPlugin_4.
                if (clearFieldList.size() > 10) {
                    clearFieldList.remove(10);
                    msg = ResManager.loadKDString("\u56e0\u6a21\u677f\u6570\u636e\u53d8\u5316\uff0c\u5df2\u6e05\u7a7a%s\u7b49\u5b57\u6bb5\u7684\u6620\u5c04\u5173\u7cfb\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", "ImportFieldMappingFormPlugin_3", "imsc-dmw-platform");
                } else {
                    msg = ResManager.loadKDString("\u56e0\u6a21\u677f\u6570\u636e\u53d8\u5316\uff0c\u5df2\u6e05\u7a7a%s\u5b57\u6bb5\u7684\u6620\u5c04\u5173\u7cfb\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", "ImportFieldMappingFormPlugin_4", "imsc-dmw-platform");
                }
                // The collected field names are joined with a full-width comma and put into the %s
                // placeholder of the message.
                msg = String.format(msg, kd.bos.dataentity.utils.StringUtils.join(clearFieldList.toArray(), '\uff0c'));
            }

            //自动匹配相同名称的字段
            autoMappingStdDiyField(comboItemList, unChangeStdFieldSet, msg);
        } catch (DmwImptException e) {
            this.getView().showErrorNotification(e.getMessage());
        }

    }

    /**
     * 初始化数据替换规则的可选项
     */
    private void initKeyFields(String targetFormId) {
        List<FieldMappingModel> keyFieldList = TemplateMappingHelper.getFormFieldsMapping(targetFormId);
        if (keyFieldList == null || keyFieldList.isEmpty()) {
            return;
        }
        List<ComboItem> dataReplaceComboList = new ArrayList<>(keyFieldList.size());
        for (FieldMappingModel model : keyFieldList) {
            dataReplaceComboList.add(new ComboItem(new LocaleString(model.getStdFieldName()), model.getStdFieldId()));
        }

        ComboEdit keyFieldComboField = this.getControl("std_import_rele");
        keyFieldComboField.setComboItems(dataReplaceComboList);
    }

    /**
     * 分割转化多页签名称
     *
     * @param sheetNames 当前选择的多页签名称
     * @return String[]
     */
    private String[] getMulSheetNames(String sheetNames) {
        if (sheetNames == null || StringUtils.isEmpty(sheetNames)) {
            return new String[]{};
        }
        if (sheetNames.startsWith(",")) {
            sheetNames = sheetNames.replaceFirst(",", "");
        }
        return sheetNames.split(",");
    }

    /**
     * 获取两种页签集合未更改的标准字段集
     *
     * @param unChangeSheetList 未更改的页签集
     * @param oldSheets         原页签集
     * @return Set<String>
     */
    private Set<String> getUnChangeStdFieldSet(List<String> unChangeSheetList, String[] oldSheets) {
        Set<String> unChangeStdFieldSet = new HashSet<>(16);
        if (unChangeSheetList.isEmpty()) {
            return unChangeStdFieldSet;
        }
        ImportTemplateReadInfoModel templateInfoModel = getTemplateInfoModel();
        if (templateInfoModel == null) {
            return unChangeStdFieldSet;
        }
        String targetFormId = this.getTargetFormId();
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String formuladescMapStr = pageCache.get(targetFormId + "_formuladesc_field_map");
        Map<String, Map<String, String>> formuladescMappingValue = StringUtils.isEmpty(formuladescMapStr) ? new HashMap<>(16) : JSON.parseObject(formuladescMapStr, Map.class);

        List<String> excelFields = new ArrayList<>(16);
        Map<String, String> formulaFieldMap = new HashMap<>(16);
        // This call fills formulaFieldMap only when one of the cached maps is non-empty. Otherwise
        // every formula check below fails at its first variable.
        getExcelField(unChangeSheetList.toArray(new String[unChangeSheetList.size()]), excelFields, formulaFieldMap);
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        for (String sheetName : unChangeSheetList) {
            List<ExcelFieldInfoModel> infoModels = templateInfoModel.getSheetTemplateMap().get(sheetName);
            if (infoModels == null || infoModels.isEmpty()) {
                continue;
            }
            // When the old selection was a single sheet, the stored columns have no sheet prefix.
            // They are compared as oldSheets[0] + "." + column; for example, old [A] with column
            // "Qty" is matched as "A.Qty".
            boolean oldMulSelect = oldSheets != null && oldSheets.length > 1;
            for (DynamicObject fieldDyObj : collection) {
                String matchValue = (!oldMulSelect && oldSheets != null) ? String.join(".", oldSheets[0], fieldDyObj.getString("sheetfield")) : fieldDyObj.getString("sheetfield");
                // A row counts as unchanged when its column is one of this sheet's columns,
                // written as "Sheet.Column".
                long count = infoModels.stream().filter(o -> String.join(".", sheetName, o.getValue()).equals(matchValue)).count();
                if (count > 0) {
                    unChangeStdFieldSet.add(fieldDyObj.getString("stdfieldid"));
                }

                Map<String, String> map = formuladescMappingValue.get(fieldDyObj.getString("stdfieldid"));
                if (!CommonUtils.isNull(map)) {
                    String formulaFieldDesc = map.get("formuladesc");
                    String formulaFieldDescTag = map.get("formula_tag");

                    // This is the same two-part formula check as in createFieldMappingEntry, but
                    // here a formula that passes only adds the field to the set. Nothing is
                    // cleared or reported.
                    if (StringUtil.isNotEmpty(formulaFieldDesc) && StringUtil.isNotEmpty(formulaFieldDescTag)) {
                        CRFormula crFormula = SerializationUtils.fromJsonString(map.get("formula_tag"), CRFormula.class);
                        String[] fieldStrings = FormulaEngine.extractVariables(crFormula.getExpression());
                        boolean isContain = true;
                        for (String fieldStr : fieldStrings) {
                            if (!formulaFieldMap.containsKey(fieldStr) || formulaFieldDesc.indexOf(formulaFieldMap.get(fieldStr)) < 0) {
                                isContain = false;
                                break;
                            }
                        }
                        if (isContain) {
                            isContain = formulaFieldDesc.equals(tranExpression(crFormula.getExpression()));
                        }
                        if (isContain) {
                            unChangeStdFieldSet.add(fieldDyObj.getString("stdfieldid"));
                        }
                    }
                }
            }
        }
        return unChangeStdFieldSet;
    }

    /**
     * 重置Excel表头下拉项，并清空选项下不存在的字段
     */
    private void resetExcelDocField(String[] newSheets, String[] oldSheets) {
        List<ComboItem> comboItemList = initExcelDocComboItem(newSheets);
        //获取新旧页签集中相同页签值
        List<String> unChangeSheetList = new ArrayList<>(16);
        List<String> deleteSheetList = new ArrayList<>(16);
        // Each new sheet that was also selected before is unchanged. What remains of the old list
        // was deleted; for example, old [A, B] and new [B, C] give unchanged [B] and deleted [A].
        if (!CommonUtils.isNull(newSheets) && !CommonUtils.isNull(oldSheets)) {
            List<String> oldSheetList = new ArrayList<>(Arrays.asList(oldSheets));
            for (String newSheet : newSheets) {
                if (oldSheetList.contains(newSheet)) {
                    unChangeSheetList.add(newSheet);
                    oldSheetList.remove(newSheet);
                }
            }
            deleteSheetList.addAll(oldSheetList);
        }
        // When no sheets remain selected, every old sheet counts as deleted.
        if (CommonUtils.isNull(newSheets)) {
            deleteSheetList.addAll(Arrays.asList(oldSheets));
        }

        //获取未更改的标准字段集
        Set<String> unChangeStdFieldSet = getUnChangeStdFieldSet(unChangeSheetList, oldSheets);
        //获取要清空映射关系的标准字段集
        String msg = getClearFieldMsg(deleteSheetList.toArray(new String[deleteSheetList.size()]));
        //自动映射字段
        autoMappingStdDiyField(comboItemList, unChangeStdFieldSet, msg);

        //页签集发生的变化
        editSheetField(unChangeSheetList, newSheets, oldSheets);
    }

    /**
     * @param deleteSheets 被删除的页签集
     * @return 删除的页签下原有的模板字段映射清空后的提示信息
     */
    private String getClearFieldMsg(String[] deleteSheets) {
        String msg = "";
        if (CommonUtils.isNull(deleteSheets)) {
            return msg;
        }

        String targetFormId = this.getTargetFormId();
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String excelFieldMapStr = pageCache.get(targetFormId + "_excel_field_map");
        Map<String, String> fieldMappingValue = StringUtils.isEmpty(excelFieldMapStr) ? new HashMap<>(16) : JSON.parseObject(excelFieldMapStr, Map.class);

        List<String> clearFieldList = new ArrayList<>(16);
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        // Maps each standard field id to its display name. If two rows share an id, the first name
        // is kept.
        Map<String, String> stdFieldMap = collection.stream().collect(Collectors.toMap(o -> o.getString("stdfieldid"), o -> o.getString("stdfieldname"), (v1, v2) -> v1));
        String formuladescMapStr = pageCache.get(targetFormId + "_formuladesc_field_map");
        Map<String, Map<String, String>> formuladescMappingValue = StringUtils.isEmpty(formuladescMapStr) ? new HashMap<>(16) : JSON.parseObject(formuladescMapStr, Map.class);

        ImportTemplateReadInfoModel templateInfoModel = getTemplateInfoModel();
        boolean msgFlag = false;
        if (templateInfoModel != null) {
            for (String sheet : deleteSheets) {
                List<ExcelFieldInfoModel> infoModels = templateInfoModel.getSheetTemplateMap().get(sheet);
                if (infoModels == null || infoModels.isEmpty()) {
                    continue;
                }
                for (ExcelFieldInfoModel infoModel : infoModels) {
                    String excelField = infoModel.getValue();
                    // The list is checked against ten before each column. Reaching ten stops the
                    // columns of the current sheet and switches the message to the variant with
                    // more fields.
                    if (clearFieldList.size() >= 10) {
                        msgFlag = true;
                        break;
                    }
                    for (Map.Entry<String, String> mapEntry : fieldMappingValue.entrySet()) {
                        if (StringUtil.isNotEmpty(mapEntry.getValue())) {
                            String[] valueStrs = mapEntry.getValue().split("\\.");
                            // A cached column that contains a dot was stored in multi-sheet form,
                            // so it is compared as "Sheet.Column". Otherwise it is compared with
                            // the plain column name.
                            if (valueStrs.length > 1) {
                                excelField = String.join(".", sheet, infoModel.getValue());
                            }

                            if (mapEntry.getValue().equals(excelField)) {
                                clearFieldList.add(stdFieldMap.get(mapEntry.getKey()));
                            }
                        }
                    }

                    for (Map.Entry<String, Map<String, String>> mapEntry : formuladescMappingValue.entrySet()) {
                        Map<String, String> formulaMap = mapEntry.getValue();
                        if (!CommonUtils.isNull(formulaMap)) {
                            // A formula counts as affected when any of its stored values contains
                            // this column's variable, sheetNumber.columnLetter.
                            long count = formulaMap.values().stream().filter(o -> o.contains(String.join(".", infoModel.getSheetNumber(), infoModel.getColumnLetter()))).count();
                            if (count > 0) {
                                clearFieldList.add(stdFieldMap.get(mapEntry.getKey()));
                            }
                        }
                    }
                }
            }
        }

        if (!clearFieldList.isEmpty()) {
            if (msgFlag) {
                msg = ResManager.loadKDString("\u56e0\u6a21\u677f\u6570\u636e\u53d8\u5316\uff0c\u5df2\u6e05\u7a7a%s\u7b49\u5b57\u6bb5\u7684\u6620\u5c04\u5173\u7cfb\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", "ImportFieldMappingFormPlugin_3", "imsc-dmw-platform");
            } else {
                msg = ResManager.loadKDString("\u56e0\u6a21\u677f\u6570\u636e\u53d8\u5316\uff0c\u5df2\u6e05\u7a7a%s\u5b57\u6bb5\u7684\u6620\u5c04\u5173\u7cfb\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", "ImportFieldMappingFormPlugin_4", "imsc-dmw-platform");
            }
            msg = String.format(msg, kd.bos.dataentity.utils.StringUtils.join(clearFieldList.toArray(), '\uff0c'));
        }
        return msg;
    }

    /**
     * 自动调整页签集合变化后的展示
     *
     * @param unChangeSheetList 集合未变化的页签
     * @param newSheets         变化后的页签集合
     * @param oldSheets         原页签集合
     */
    private void editSheetField(List<String> unChangeSheetList, String[] newSheets, String[] oldSheets) {
        // Narrowing to one sheet strips everything up to the first dot, so "Sheet1.Name" becomes
        // "Name".
        if (!unChangeSheetList.isEmpty() && newSheets != null && newSheets.length == 1) {
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject fieldDyObj : collection) {

                String sheetField = fieldDyObj.getString("sheetfield");
                if (StringUtil.isNotEmpty(sheetField)) {
                    if (sheetField.contains(".")) {
                        String value = sheetField.substring(sheetField.indexOf('.') + 1);
                        this.getModel().setValue("sheetfield", value, collection.indexOf(fieldDyObj));
                    }
                }
            }
        } else if (newSheets != null && newSheets.length > 1 && oldSheets != null && oldSheets.length == 1) {
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject fieldDyObj : collection) {

                String sheetField = fieldDyObj.getString("sheetfield");
                if (StringUtil.isNotEmpty(sheetField)) {
                    if (!sheetField.contains(".")) {
                        this.getModel().setValue("sheetfield", String.join(".", oldSheets[0], fieldDyObj.getString("sheetfield")), collection.indexOf(fieldDyObj));
                    }
                }
            }
        }

    }

    /**
     * 切换页签，获取对应的可选列名集合
     *
     * @param sheets 当前选择页签集合
     * @return 可选列名集合
     */
    private List<ComboItem> initExcelDocComboItem(String[] sheets) {
        // Rebuilds the column combo from the selected sheets and returns its items. When no sheets
        // are selected, or there is no template, or no sheet is chosen in the combo, every row's
        // column and formula are cleared instead.
        List<ComboItem> comboItemList = new ArrayList<>(16);
        ComboEdit sheetFieldControl = this.getControl("sheetfield");
        if (sheets == null || sheets.length == 0) {
            sheetFieldControl.setComboItems(new ArrayList<>());
            clearAutoMappingStdDiyField();
            return comboItemList;
        }
        boolean isMulSheet = sheets.length > 1;
        ImportTemplateReadInfoModel templateInfoModel = getTemplateInfoModel();
        // In this branch the combo keeps its old items, unlike the empty-sheet branch above, which
        // empties them.
        if (templateInfoModel == null || getModel().getValue("mul_template_sheet_combo") == null) {
            clearAutoMappingStdDiyField();
            return comboItemList;
        }
        for (String sheet : sheets) {
            List<ExcelFieldInfoModel> infoModels = templateInfoModel.getSheetTemplateMap().get(sheet);
            if (infoModels == null || infoModels.isEmpty()) {
                continue;
            }
            for (ExcelFieldInfoModel infoModel : infoModels) {
                // With several sheets each value carries its sheet name so that equal column names
                // stay apart. For example, sheets [A, B] both with a column "Qty" give "A.Qty" and
                // "B.Qty".
                String comboValue = isMulSheet ? sheet + "." + infoModel.getValue() : infoModel.getValue();
                ComboItem item = new ComboItem(new LocaleString(comboValue), comboValue);
                comboItemList.add(item);
            }
        }
        sheetFieldControl.setComboItems(comboItemList);
        return comboItemList;
    }

    /**
     * Creates one tree node in the JSON form that the formula editor reads. Every node is not
     * checkable, not disabled and not marked as a leaf; the text is also used as the long text.
     */
    private JSONObject createNodeJsonObj(String nodeId, String parentId, String nodeText, boolean isOpened) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(NODE_ID, nodeId);
        jsonObj.put(NODE_TEXT, nodeText);
        jsonObj.put(NODE_LONGTEXT, nodeText);
        jsonObj.put(NODE_PARENTID, parentId);
        jsonObj.put(NODE_ISOPENED, isOpened);
        jsonObj.put(NODE_LABELPARA, new JSONArray(0));
        jsonObj.put(NODE_CHECKABLE, false);
        jsonObj.put(NODE_DISABLED, false);
        jsonObj.put(NODE_LABELSHOWTYPE, 0);
        jsonObj.put(NODE_LEAF, false);
        jsonObj.put(NODE_EXPEND, false);
        return jsonObj;
    }

    /**
     * 初始化公式编辑器页面的字段树
     */
    private void initFormulaTreeNodes(String[] selectSheets) {
        int index = 0;
        ImportTemplateReadInfoModel templateInfoModel = getTemplateInfoModel();
        String nodeText = ResManager.loadKDString("\u6587\u6863", "ImportFieldMappingFormPlugin_5", "imsc-dmw-platform");
        String rootNodeId = "billhead";
        JSONObject rootNode = createNodeJsonObj(rootNodeId, "", nodeText, true);
        if (selectSheets != null && selectSheets.length > 0) {
            JSONArray childrenNodes = new JSONArray(selectSheets.length);
            rootNode.put(NODE_CHILDREN, childrenNodes);
            List<String> sheetList = getSheetNameItems();
            List<String> selectSheetList = Arrays.asList(selectSheets);
            for (String sheetName : sheetList) {
                // The index counts every template sheet, not only the selected ones, so a sheet
                // keeps the same node id S1, S2 and so on whatever else is selected. If the
                // template has sheets [A, B, C] and only C is selected, C is still "S3".
                index++;
                if (!selectSheetList.contains(sheetName)) {
                    continue;
                }
                String nodeId = "S" + index;
                JSONObject subNode = createNodeJsonObj(nodeId, rootNodeId, sheetName, true);
                childrenNodes.add(subNode);
                List<ExcelFieldInfoModel> infoModels = templateInfoModel.getSheetTemplateMap().get(sheetName);
                if (infoModels == null || infoModels.isEmpty()) {
                    continue;
                }
                JSONArray childrenNodes2 = new JSONArray(infoModels.size());
                subNode.put(NODE_CHILDREN, childrenNodes2);
                for (ExcelFieldInfoModel infoModel : infoModels) {
                    // Column nodes get the id "S<n>.<columnLetter>". Formula variables carry these
                    // ids, and tranExpression looks them up to show the column names.
                    JSONObject subNode2 = createNodeJsonObj(String.join(".", nodeId, infoModel.getColumnLetter()), nodeId, infoModel.getValue(), false);
                    childrenNodes2.add(subNode2);
                }
            }
        }
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        pageCache.put(this.getTargetFormId() + "treenodes", JSON.toJSONString(rootNode));
    }

    /**
     * 自动匹配文档模板的名称与标准字段名称相同的字段
     */
    private void autoMappingStdDiyField(List<ComboItem> comboItemList, Set<String> unChangeStdFieldSet, String msg) {
        DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");

        String targetName = this.getTargetFormName();
        List<String> mulSheetNameList = Arrays.asList(getMulSheetNames((String) getModel().getValue("mul_template_sheet_combo")));
        boolean auto = TemplateMappingHelper.autoInvokeKeyFieldMapping(collection, comboItemList, mulSheetNameList, targetName, unChangeStdFieldSet);

        IPageCache pageCache = getView().getParentView().getPageCache();
        if (auto) {
            String targetFormId = this.getTargetFormId();
            String excelFieldMapStr = pageCache.get(targetFormId + "_excel_field_map");
            Map<String, String> fieldMappingValue = StringUtils.isEmpty(excelFieldMapStr) ? new HashMap<>(16) : JSON.parseObject(excelFieldMapStr, Map.class);
            // Copies every row's column into the map, not only the newly matched ones, so the
            // cache equals the rows, empty columns included.
            collection.forEach(entry -> {
                fieldMappingValue.put(entry.getString("stdfieldid"), entry.getString("sheetfield"));
            });
            pageCache.put(targetFormId + "_excel_field_map", JSON.toJSONString(fieldMappingValue));

            List<DynamicObject> mappedEntrys = collection.stream().filter(entry -> StringUtils.isNotEmpty(entry.getString("sheetfield"))).collect(Collectors.toList());
            if (!mappedEntrys.isEmpty()) {
                msg = String.join(" ", msg, ResManager.loadKDString("\u5df2\u6839\u636e\u6587\u6863Sheet\u9875\u7b7e\u4e2d\u5217\u540d\u81ea\u52a8\u5339\u914d\u5bf9\u8c61\u4e2d\u4e3a\u7a7a\u5b57\u6bb5\u3002", "ImportFieldMappingFormPlugin_2", "imsc-dmw-platform"));
            }
        }
        // Any notice means rows were cleared or filled for the user, so the parent is marked as
        // edited as well.
        if (StringUtil.isNotEmpty(msg)) {
            //标记页面已编辑
            pageCache.put("s_edit", Boolean.toString(true));
            this.getView().showTipNotification(msg);
        }

        this.getView().updateView("entryentity");
    }

    /**
     * 无选择的文档模板时，清空可选列
     */
    private void clearAutoMappingStdDiyField() {
        DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
        if (collection == null || collection.isEmpty()) {
            return;
        }
        for (DynamicObject fieldDyObj : collection) {
            fieldDyObj.set("sheetfield", null);
            fieldDyObj.set("selectvalue", SelectValueEnum.SOURCEFIELD.getValue());
            fieldDyObj.set("formuladesc", null);
            fieldDyObj.set("formula", null);
            fieldDyObj.set("formula_tag", null);
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 重置多页签可选唯一值时的相关操作
     *
     * @param sheets      当前选择的多页签
     * @param oldValue    之前的多页签
     * @param targetFormId     目标单据ID
     * @param parentPageCache 父页面缓存信息
     */
    private void resetMulSheetReleFields(String[] sheets, String oldValue, String targetFormId, IPageCache parentPageCache) {
        String[] oldSheets = new String[4];
        if (StringUtil.isNotEmpty(oldValue)) {
            if (oldValue.startsWith(",")) {
                oldValue = oldValue.replaceFirst(",", "");
            }
            oldSheets = oldValue.split(",");
        }
        if (sheets == null || sheets.length <= 1) {
            getModel().setValue("sheet_rele_combo", null);
            resetExcelDocField(sheets, oldSheets);
            return;
        }
        // With no template the method returns before resetExcelDocField, so the column combo and
        // the rows are left as they were.
        ImportTemplateReadInfoModel templateInfoModel = getTemplateInfoModel();
        if (templateInfoModel == null) {
            return;
        }
        List<String> sameFields = getSameFields(sheets, templateInfoModel);
        // New sheets without a common field are refused only when the old sheets had one. In that
        // case the old selection goes back into the combo and the parent cache, and an error is
        // shown. If the old sheets had none either, the new selection is kept with an empty
        // relation combo.
        if (sameFields.isEmpty()) {
            List<String> oldSameFields = getSameFields(oldSheets, templateInfoModel);
            if (!oldSameFields.isEmpty()) {
                //重置多页签字段为原值
                this.getPageCache().put(targetFormId + "_sheet_combos", String.valueOf(Boolean.FALSE));
                getModel().setValue("mul_template_sheet_combo", oldValue);
                controlMulSheetVisible(oldSheets.length > 1);
                parentPageCache.put(targetFormId + "_sheet", oldValue);
                this.getView().showErrorNotification(ResManager.loadKDString("\u6307\u5b9a\u7684\u591a\u9875\u7b7e\u65e0\u76f8\u540c\u5173\u8054\u5b57\u6bb5\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e", "ImportFieldMappingFormPlugin_0", "imsc-dmw-platform"));
                return;
            }

        }
        List<ComboItem> comboItemList = new ArrayList<>(sameFields.size());
        for (String sameField : sameFields) {
            ComboItem item = new ComboItem(new LocaleString(sameField), sameField);
            comboItemList.add(item);
        }
        ComboEdit sheetReleComboField = this.getControl("sheet_rele_combo");
        sheetReleComboField.setComboItems(comboItemList);

        getModel().setValue("sheet_rele_combo", comboItemList.isEmpty() ? null : comboItemList.get(0).getValue());
        resetExcelDocField(sheets, oldSheets);
    }

    /**
     * Returns the fields shared by all given sheets: the first sheet's fields are intersected with
     * those of each following sheet. For example, A [Id, Name, Qty] and B [Id, Qty] give [Id,
     * Qty]. A null result from the helper empties the list.
     */
    private List<String> getSameFields(String[] sheets, ImportTemplateReadInfoModel templateInfoModel) {
        List<String> sameFields = new ArrayList<>();
        for (int i = 0; i < sheets.length; i++) {
            List<ExcelFieldInfoModel> infoModels = templateInfoModel.getSheetTemplateMap().get(sheets[i]);
            List<String> fields = ImportExcelReadHelper.mapFields(infoModels);
            if (i == 0) {
                sameFields.addAll(fields);
            } else {
                List<String> sameFieldList = ImportExcelReadHelper.getSameElements(sameFields, fields);
                sameFields.clear();
                if (sameFieldList != null) {
                    sameFields.addAll(sameFieldList);
                }
            }
        }
        return sameFields;
    }

    /**
     * 初始化多页签模板可选唯一值字段
     *
     * @param sheets 当前选中的多页签名称集合
     */
    private List<String> initMulSheetReleFields(String[] sheets) {
        List<String> sameFields = new ArrayList<>(16);
        if (sheets == null || sheets.length <= 1) {
            return sameFields;
        }
        ImportTemplateReadInfoModel templateInfoModel = getTemplateInfoModel();
        if (templateInfoModel == null) {
            return sameFields;
        }
        for (int i = 0; i < sheets.length; i++) {
            List<ExcelFieldInfoModel> infoModels = templateInfoModel.getSheetTemplateMap().get(sheets[i]);
            List<String> fields = ImportExcelReadHelper.mapFields(infoModels);
            if (i == 0) {
                sameFields.addAll(fields);
            } else {
                List<String> sameFieldList = ImportExcelReadHelper.getSameElements(sameFields, fields);
                sameFields.clear();
                if (sameFieldList != null) {
                    sameFields.addAll(sameFieldList);
                }
            }
        }

        if (sameFields.isEmpty()) {
            return sameFields;
        }
        List<ComboItem> comboItemList = new ArrayList<>(sameFields.size());
        for (String sameField : sameFields) {
            ComboItem item = new ComboItem(new LocaleString(sameField), sameField);
            comboItemList.add(item);
        }
        ComboEdit sheetReleComboField = this.getControl("sheet_rele_combo");
        sheetReleComboField.setComboItems(comboItemList);

        return sameFields;
    }

    /**
     * 控制多页签相关的可选项显示
     *
     * @param visible 是否可见
     */
    private void controlMulSheetVisible(boolean visible) {
        this.getView().setVisible(visible, "sheet_rele_combo");
    }

    /**
     * 控制已有单据时，数据替换规则字段可选项
     *
     * @param visible 是否可见
     */
    private void controlStdImportReleVisible(boolean visible) {
        this.getView().setVisible(visible, "std_import_rele");
        if (!visible) {
            getModel().setValue("std_import_rele", null);
        }
    }

    /**
     * Returns the serialized function types that the formula editor offers: the common functions
     * plus the business cloud functions. The result is built once and kept in this page's own
     * cache under "functiontypes".
     */
    private String getFuncsXML() {
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isEmpty(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
            functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
            functionTypes.getFunctionTypes().addAll(cloudFunc.getFunctionTypes());
            funcsXML = SerializationUtils.toJsonString(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        return funcsXML;
    }

    /**
     * 转换公式实体为编辑编辑器上显示的样式
     *
     * @param expression 公式实体的Expression属性
     * @return 编辑器上显示的公式表达式
     */
    private String tranExpression(String expression) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        //提取表达式中的变量
        String[] vars = FormulaEngine.extractVariables(expression);
        if (vars.length == 0 || StringUtils.isBlank(vars[0])) {
            return expressionDesc;
        }

        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String json = pageCache.get(this.getTargetFormId() + "treenodes");
        // Without a cached tree the lookup runs on an empty root node, so every variable keeps its
        // own text.
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotEmpty(json)) {
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        }

        List<String> orderVars = Arrays.asList(vars);
        //按长度倒遍历的顺序
        orderVars.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.length() > o2.length()) {
                    return -1;
                } else if (o1.length() < o2.length()) {
                    return 1;
                } else {
                    return o2.compareTo(o1);
                }
            }
        });
        //key为中间过程的占位符，value为变量对应的字段名称
        Map<String, String> tmpVariables = new HashMap<>(16);
        int i = 1;
        for (String var : orderVars) {
            // The numbered placeholders, for example ###1###, keep a column name inserted earlier
            // from being matched by a later variable. The names are put in only after every
            // variable has been replaced.
            String tempVariable = String.format("###%s###", String.valueOf(i));
            String varCaption = var;
            TreeNode node = rootNode.getTreeNode(var, 5);
            if (node != null) {
                varCaption = node.getText();
            }
            tmpVariables.put(tempVariable, varCaption);
            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }
        // Replacing the placeholders with the column names gives, for example, "S1.A+S1.AB"
        // becoming "Qty+Price" when the tree names those columns Qty and Price.
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }
        return expressionDesc;
    }
}
