/*
 * Converts an import scheme between its guide form and its detailed record, "dmw_impscheme", in
 * both directions. guideToDetails loads or builds the detailed record and fills its header through
 * setDetailsHeader. It then adds one entry row per target through setDetailsEntryEntity,
 * addDetailsRow and setDetailsSubEntryEntity. The reverse path loads a record by key into
 * ViewSchemeBaseInfoModel and per-target ViewSchemeMappingInfoModel objects, which
 * schemeDetailBaseInfoToDyObj and buildSchemeMapToDyCollection turn into new
 * "dmw_importschemeguide" and "dmw_schemefieldmapping" objects. The two static status maps, filled
 * once in the static block, serve lookups in both directions.
 */
package kd.imsc.dmw.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.multiimport.model.FieldMappingModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTargetInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeBaseInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeMappingInfoModel;
import kd.imsc.dmw.enums.SelectValueEnum;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.dmw.utils.StringUtils;

/**
 * description: 引导方案、详细设计方案的数据互转工具类
 */

public class SchemeDataPackageTransHelper {

  /**
   * All members are static, so the class has no instances.
   */
  private SchemeDataPackageTransHelper(){}

  /**
   * useStatusMap map类型, 说明如下：
   *     引导方案状态与详细设计的使用状态一一对应
   *
   *         引导方案（变量名，字段编码）      详细设计（变量名，字段编码）
   *              useStatus，                enable
   *              enable，                   1
   *              disable                    0
   */
  private static final Map<String, String> useStatusMap = new HashMap<>(4);

  /**
   * sharedStatusMap map类型, 说明如下：
   *     引导方案状态与详细设计的共享状态一一对应
   *
   *         引导方案（变量名，字段编码）      详细设计（变量名，字段编码）
   *              sharedStatus，             shared
   *              public，                   1
   *              private                    0
   */
  private static final Map<String, String> sharedStatusMap = new HashMap<>(4);

  static {
    // Each map holds both directions: guide words map to "1"/"0" and the digits map back to the
    // words. The same map therefore serves guide-to-detail and detail-to-guide lookups, and the
    // keys never collide.
    useStatusMap.put("enable", "1");
    useStatusMap.put("disable", "0");
    useStatusMap.put("1", "enable");
    useStatusMap.put("0", "disable");

    sharedStatusMap.put("public", "1");
    sharedStatusMap.put("private", "0");
    sharedStatusMap.put("1", "public");
    sharedStatusMap.put("0", "private");
  }

  //region 引导方案转详细设计方案

  /**
   * 将引导方案数据转化为详细设计方案二开对象
   * @param guideDynamicObject 引导方案数据
   * @param schemeFieldMappingConfig 引导方案明细映射明细
   * @param modelInfo  模板信息
   * @param id  详细设计方案主键
   * @return  返回详细设计方案二开对象
   */
  public static DynamicObject guideToDetails(DynamicObject guideDynamicObject,
                                             Map<String, DynamicObject> schemeFieldMappingConfig,
                                             String modelInfo, long id, OperationStatus operation) {

    // 初始化详细设计方案二开对象
    DynamicObject schemeDataPackage;
    // An id of 0 means a new scheme and builds an empty record; any other id loads the stored one
    // for editing.
    if (id != 0L) {
      schemeDataPackage = BusinessDataServiceHelper.loadSingle(id, "dmw_impscheme");
    } else {
      schemeDataPackage = DynamicObjectUtils.buildDynamicObject("dmw_impscheme");
    }
    // If no record is obtained, nothing is mapped and the caller gets null.
    if (schemeDataPackage == null) {
      return null;
    }

    // 校验转化方案数据并映射
    setDetailsHeader(schemeDataPackage, guideDynamicObject, operation);
    // Template info is only overwritten when a non-empty value is given, so an edit with empty
    // modelInfo keeps the stored value.
    if (modelInfo != null && ! modelInfo.isEmpty()) {
      schemeDataPackage.set("modelinfo_tag", modelInfo);
    }

    // 获取详细设计方案明细
    DynamicObjectCollection entryList = schemeDataPackage.getDynamicObjectCollection("entryentity");

    // 如果是编辑，清空原有方案折叠信息
    if (id != 0L) {
      // On edit the loaded rows are dropped, so the rows rebuilt from schemeFieldMappingConfig
      // replace them rather than being appended after them.
      entryList.clear();
    }

    // 设置明细信息
    setDetailsEntryEntity(entryList, schemeFieldMappingConfig);

    return schemeDataPackage;
  }

  /**
   * 设置详细设计方案头信息
   * @param schemeDataPackage 目标详细设计方案二开对象
   * @param guideHeader  引导方案头信息
   */
  private static void setDetailsHeader(DynamicObject schemeDataPackage,
                                       DynamicObject guideHeader, OperationStatus operation) {

    // With either object missing the header is left as loaded or built, and no timestamps or users
    // are set.
    if (schemeDataPackage == null || guideHeader == null) {
      return;
    }

    // 如果新增，生成编号
    if (guideHeader.containsProperty("billno") && StringUtils.isNotEmpty(guideHeader.getString("billno"))) {
      // A number given in the guide is used as is; an empty one gets an auto number.
      schemeDataPackage.set("number", guideHeader.getString("billno"));
    } else {
      // Only reached when the guide has no billno or an empty one; a null number from the
      // auto-numbering stops the conversion with an error.
      String number = DynamicObjectUtils.autoNumber(schemeDataPackage, "dmw_impscheme", null);
      if (number == null) {
        throw new KDBizException(
                ResManager.loadKDString("转化数据包时生成方案编码失败！",
                        "SchemeDataPackageTransHelper_0", "imsc-dmw-platform", new Object[]{}));
      }
      schemeDataPackage.set("number", number);
    }

    // 方案名称
    if (guideHeader.containsProperty("billname")) {
      // containsProperty checks only that the field exists, so a null or empty name is still
      // copied; only a missing property is an error.
      schemeDataPackage.set("name", guideHeader.getString("billname"));
    } else {
      throw new KDBizException(
              ResManager.loadKDString("转化数据包时未找到方案名称！",
                      "SchemeDataPackageTransHelper_1", "imsc-dmw-platform", new Object[]{}));
    }

    // 多据转化-使用状态
    if (guideHeader.containsProperty("usestatus")) {
      // A missing property leaves "enable" as loaded, which keeps the stored value on edit. A null
      // or unknown value falls back to "1"; for example "disable" maps to "0" and "foo" becomes
      // "1".
      String useStatus = transUseStatus(guideHeader.getString("usestatus"));
      schemeDataPackage.set("enable", useStatus == null ? "1" : useStatus);
    }

    // 多据转化-方案状态
    schemeDataPackage.set("status", "C");

    // 多据转化-共享状态
    if (guideHeader.containsProperty("sharestatus")) {
      // Same pattern as the use status, but an unknown or null share value falls back to "0"
      // (private).
      String sharedStatus = transSharedStatus(guideHeader.getString("sharestatus"));
      schemeDataPackage.set("shared", sharedStatus == null ? "0" : sharedStatus);
    }

    // 多据转化-方案说明
    if (guideHeader.containsProperty("schemedesc")) {
      schemeDataPackage.set("desc", guideHeader.getString("schemedesc"));
    }

    // 多据转化-目标对象
    if (guideHeader.containsProperty("targetobjs")) {
      // The guide's target rows become rows of the scheme's "tarmeta" collection through
      // transMulDynamic, and the collection it returns is set back as "tarmeta".
      DynamicObjectCollection dynamicObjectCollection = guideHeader.getDynamicObjectCollection("targetobjs");
      DynamicObjectCollection bizDataCollection = schemeDataPackage.getDynamicObjectCollection("tarmeta");
      DynamicObjectCollection collection = transMulDynamic(dynamicObjectCollection, bizDataCollection);
      schemeDataPackage.set("tarmeta", collection);
    } else {
      throw new KDBizException(
              ResManager.loadKDString("转化数据包时未找到业务对象！",
                      "SchemeDataPackageTransHelper_2", "imsc-dmw-platform", new Object[]{}));
    }

    // One Date instance is used, so creation and modification times written in the same call are
    // equal.
    long currUserId = RequestContext.get().getCurrUserId();
    Date date = new Date();
    // Only EDIT counts as an edit; any other status, including null, also stamps the creator and
    // creation time as for a new record.
    if (OperationStatus.EDIT.equals(operation)) {
      schemeDataPackage.set("modifier", currUserId);
      schemeDataPackage.set("modifytime", date);
    } else {
      schemeDataPackage.set("creator", currUserId);
      schemeDataPackage.set("modifier", currUserId);
      schemeDataPackage.set("createtime", date);
      schemeDataPackage.set("modifytime", date);

      // 如果是禁用，设置时间和人员
      if ("0".equals(schemeDataPackage.getString("enable"))) {
        schemeDataPackage.set("disabler", currUserId);
        schemeDataPackage.set("disabledate", date);
      }
    }

  }

  /**
   * 设置详细设计明细内容
   * @param entryList  详细设计方案明细折叠组明细
   * @param schemeFieldMappingConfig 引导方案的各对象明细
   */
  private static void setDetailsEntryEntity(DynamicObjectCollection entryList,
                                            Map<String, DynamicObject> schemeFieldMappingConfig) {

    if (entryList == null || schemeFieldMappingConfig == null) {
      return;
    }

    // The keys of the config map are target form ids and select which import targets are written.
    Set<String> formIdSet = schemeFieldMappingConfig.keySet();
    // Targets come back in ascending "order", so entry rows follow that order and not the map's. A
    // form id with no "dmw_importtarget" record gets no row.
    List<ImportTargetInfoModel> infoModelList = getTargetFromId(formIdSet);

    // 校验计算公式是否存在缺失
    StringBuilder errorMsg = new StringBuilder();
    for (ImportTargetInfoModel infoModel : infoModelList) {
      // The form id comes from a query filtered by the map's keys, so this lookup finds one of the
      // supplied keys.
      DynamicObject guideEntry = schemeFieldMappingConfig.get(infoModel.getFormId());
      // The row is added before the formula check, so every target is written and all formula
      // problems are gathered into one message.
      DynamicObject detailEntry = entryList.addNew();
      addDetailsRow(detailEntry, guideEntry, infoModel.getId());
      DynamicObjectCollection subEntityDataList = guideEntry.getDynamicObjectCollection("entryentity");

      for (DynamicObject subEntityData : subEntityDataList) {
        // A line with formula text but an empty "formula_tag" counts as misconfigured. The message
        // names the target, the line's seq and its field name, one problem per line of text.
        if (StringUtil.isNotEmpty(subEntityData.get("formula"))
                && StringUtil.isEmpty(subEntityData.get("formula_tag"))) {
          errorMsg.append(String.format(ResManager.loadKDString("%1$s对象第%2$s行“%3$s”的计算公式配置异常，请重新配置公式。",
                          "SchemeDataPackageTransHelper_5", "imsc-dmw-platform", new Object[]{}),
                  infoModel.getName(), subEntityData.getInt("seq"), subEntityData.getString("stdfieldname"))).append("\n");
        }
      }
    }

    // The exception comes after all rows were added, so the caller's entry collection already
    // holds the new rows when it is thrown.
    if (errorMsg.length() > 0) {
      throw new KDBizException(errorMsg.toString());
    }

  }

  /**
   * 添加每行详细方案内容
   * @param detailEntry  详细设计明细行
   * @param guideEntry  引导方案明细行
   * @param importTargetId  目标对象的解析后的formId
   */
  private static void addDetailsRow(DynamicObject detailEntry,
                                    DynamicObject guideEntry, Long importTargetId) {

    // The row was already added by the caller, so on missing input it stays in the collection with
    // no values set.
    if (detailEntry == null || guideEntry == null || importTargetId == null) {
      return;
    }

    // 目标对象
    detailEntry.set("billentity", importTargetId);

    // mul_template_sheet_combo
    if (guideEntry.containsProperty("mul_template_sheet_combo")) {
      // Each guide field is copied to its detail name only when present: sheet to "sourcesheet",
      // relation to "relpropname", import way to "importtype", key fields to "replacekeyfield".
      detailEntry.set("sourcesheet", guideEntry.getString("mul_template_sheet_combo"));
    }

    // sheet_rele_combo
    if (guideEntry.containsProperty("sheet_rele_combo")) {
      detailEntry.set("relpropname", guideEntry.getString("sheet_rele_combo"));
    }

    // std_import_way
    if (guideEntry.containsProperty("std_import_way")) {
      detailEntry.set("importtype", guideEntry.getString("std_import_way"));
    }

    // std_import_rele
    if (guideEntry.containsProperty("std_import_rele")) {
      detailEntry.set("replacekeyfield", guideEntry.getString("std_import_rele"));
    }

    DynamicObjectCollection subEntryCollection = detailEntry.getDynamicObjectCollection("subentryentity");
    DynamicObjectCollection subEntityDataList = guideEntry.getDynamicObjectCollection("entryentity");

    // A target with no field lines keeps only its header values and gets no sub-rows.
    if (ObjectUtils.isEmpty(subEntityDataList)) {
      return;
    }

    setDetailsSubEntryEntity(subEntryCollection, subEntityDataList);
  }

  /**
   * Adds one detail sub-row per guide line, in the guide's order. It renames stdfieldname to
   * fieldname, stdfieldid to fieldnumber, stdfieldrequired to mustinput and sheetfield to
   * textfield; each value is copied only when the guide line has that property.
   */
  private static void setDetailsSubEntryEntity(DynamicObjectCollection subEntryCollection,
                                               DynamicObjectCollection subEntityDataList) {

    if (subEntryCollection == null || ObjectUtils.isEmpty(subEntityDataList)) {
      return;
    }

    for (DynamicObject subEntryData : subEntityDataList) {
      DynamicObject data = subEntryCollection.addNew();

      // stdpartname
      if (subEntryData.containsProperty("stdpartname")) {
        data.set("stdpartname", subEntryData.getString("stdpartname"));
      }

      // stdfieldname
      if (subEntryData.containsProperty("stdfieldname")) {
        data.set("fieldname", subEntryData.getString("stdfieldname"));
      }

      // stdfieldid
      if (subEntryData.containsProperty("stdfieldid")) {
        data.set("fieldnumber", subEntryData.getString("stdfieldid"));
      }

      // stdfieldrequired
      if (subEntryData.containsProperty("stdfieldrequired")) {
        data.set("mustinput", subEntryData.getString("stdfieldrequired"));
      }

      // sheetfield
      if (subEntryData.containsProperty("sheetfield")) {
        data.set("textfield", subEntryData.getString("sheetfield"));
      }

      // selectvalue
      if (subEntryData.containsProperty("selectvalue")) {
        data.set("selectvalue", subEntryData.getString("selectvalue"));
      }

      // formuladesc
      if (subEntryData.containsProperty("formuladesc")) {
        data.set("formuladesc", subEntryData.getString("formuladesc"));
      }

      // formula
      if (subEntryData.containsProperty("formula")) {
        data.set("formula", subEntryData.getString("formula"));
        // formula_tag is copied under the check for "formula", so a line without a formula
        // property gets neither value.
        data.set("formula_tag", subEntryData.getString("formula_tag"));
      }
    }
  }

  private static String transUseStatus(String key) {
    // Returns null both for a null key and for a key not in the map; setDetailsHeader turns that
    // null into its default.
    return key == null ? null : useStatusMap.get(key);
  }

  private static String transSharedStatus(String key) {
    return key == null ? null : sharedStatusMap.get(key);
  }

  /**
   * Creates each new row in bizDataCollection so it has that collection's row type, and also
   * collects the rows into a separate result collection that the caller sets as "tarmeta".
   */
  private static DynamicObjectCollection transMulDynamic(DynamicObjectCollection collection,
                                                         DynamicObjectCollection bizDataCollection) {
    DynamicObjectCollection result = new DynamicObjectCollection();
    // With no guide targets an empty collection is returned, and the caller sets "tarmeta" to it.
    if (collection == null || collection.isEmpty()) {
      return result;
    }

    collection.forEach(e -> {
      DynamicObject dynamicObject = bizDataCollection.addNew();
      // Only the referenced base data object is carried over; no other column of the guide row is
      // copied.
      dynamicObject.set("fbasedataid", e.getDynamicObject("fbasedataid"));
      result.add(dynamicObject);
    });
    return result;
  }

  private static List<ImportTargetInfoModel> getTargetFromId(Set<String> numberSet) {
    // An empty or null set skips the query and yields an empty list, so no entry rows are written.
    if (ObjectUtils.isEmpty(numberSet)) {
      return Collections.emptyList();
    }
    QFilter filter = new QFilter("target_formid", "in", numberSet);
    // Sorting by "order" fixes the order of the entry rows in the detailed scheme.
    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("dmw_importtarget",
            "id,target_formid,name,order", new QFilter[]{filter}, "order asc");
    if (ObjectUtils.isEmpty(dynamicObjects)) {
      return Collections.emptyList();
    }

    // The ImportTargetInfoModel list keeps the query order, with one model per loaded target
    // record.
    List<ImportTargetInfoModel> result = new ArrayList<>(dynamicObjects.length);
    for (DynamicObject dynamicObject : dynamicObjects) {
      ImportTargetInfoModel infoModel = new ImportTargetInfoModel();
      infoModel.setId(dynamicObject.getLong("id"));
      infoModel.setFormId(dynamicObject.getString("target_formid"));
      infoModel.setOrder(dynamicObject.getInt("order"));
      infoModel.setName(dynamicObject.getString("name"));
      result.add(infoModel);
    }

    return result;
  }

  /**
   * 方案转化，附件参数处理
   * @param attachmentpanelap 附件参数map
   */
  public static void handleFilePackage(Map<String, Object> attachmentpanelap,
                                       DynamicObject schemeData) {
    // The attachment parameters are only filled when both the map and the scheme record are
    // present.
    if (schemeData == null || ObjectUtils.isEmpty(attachmentpanelap)) {
      return;
    }

    // Values are read from schemeData as they stand at call time, so a record from guideToDetails
    // passes the creator and createtime set by setDetailsHeader.
    attachmentpanelap.put("billPkId", schemeData.get("id"));
    attachmentpanelap.put("entityNum", "dmw_impscheme");
    // "billno" is given the entity number, the same value as "entityNum".
    attachmentpanelap.put("billno", "dmw_impscheme");
    attachmentpanelap.put("creator", schemeData.get("creator"));
    attachmentpanelap.put("createdate", schemeData.get("createtime"));
    attachmentpanelap.put("attachmentpanel", "attachmentpanelap");
  }

  //endregion

  //region 详细设计方案转转引导方案--不生成数据行

  /**
   * 根据主键，获取详细设计方案数据包
   * @param pkid   详细设计方案主键
   * @return 详细设计方案数据包
   */
  public static DynamicObject getSchemeDetailByPkId(long pkid) {

    // A key of 0 is treated as "no record" and skips the load.
    if (pkid == 0L) {
      return null;
    }

    return BusinessDataServiceHelper.loadSingle(pkid, "dmw_impscheme");
  }

  /**
   * 根据详细设计主键,获取引导基础信息模型
   * @param pkId 详细设计主键
   * @return 引导基础信息模型
   */
  public static ViewSchemeBaseInfoModel schemeDetailToGuideBaseInfoParse(long pkId) {
    // Loads the record and delegates, so a missing record yields null.
    DynamicObject detailObj = getSchemeDetailByPkId(pkId);
    return schemeDetailBaseInfoParse(pkId, detailObj);
  }

  /**
   * 根据详细设计主键,获取引导基础信息模型
   * @param pkId 详细设计主键
   * @return 引导基础信息模型
   */
  public static ViewSchemeBaseInfoModel schemeDetailBaseInfoParse(long pkId, DynamicObject detailObj) {

    if (detailObj == null) {
      return null;
    }

    ViewSchemeBaseInfoModel infoModel = new ViewSchemeBaseInfoModel();
    infoModel.setNumber(detailObj.getString("number"));
    infoModel.setName(detailObj.getString("name"));
    // The "tarmeta" collection is passed to the model as it is, not converted to form ids.
    infoModel.setTargetObjs(detailObj.get("tarmeta"));
    // The reverse lookup turns stored digits back into guide words, for example "1" into "enable".
    // An unknown or null value gives null in the model.
    infoModel.setUseStatus(useStatusMap.get(detailObj.getString("enable")));
    infoModel.setShare(sharedStatusMap.get(detailObj.getString("shared")));
    infoModel.setDesc(detailObj.getString("desc"));
    infoModel.setTemplateInfo(detailObj.getString("modelinfo_tag"));

    // Only the first attachment of the "attachmentpanelap" panel is kept in the model; with none
    // the attach map stays unset.
    List<Map<String, Object>> attachList = AttachmentServiceHelper.getAttachments("dmw_impscheme",
            pkId, "attachmentpanelap", false);
    if (attachList != null && ! attachList.isEmpty()) {
      infoModel.setAttachMap(attachList.get(0));
    }

    return infoModel;
  }

  /**
   * 根据详细设计设计主键, 获取各个对象的数据映射模型
   * @param pkId 详细设计主键
   * @return 各个对象的数据映射模型
   */
  public static Map<String, ViewSchemeMappingInfoModel> schemeMappingInfoModelParse(long pkId) {
    DynamicObject detailObj = getSchemeDetailByPkId(pkId);
    // buildList is false here, so the models carry only the field and formula maps, not a
    // FieldMappingModel list.
    return getSchemeMappingInfoModelMap(detailObj, false);
  }

  /**
   * 根据详细设计对象，获取各个对象的数据映射模型
   * @param detailObj 详细设计对象
   * @return 各个对象的数据映射模型
   */
  public static Map<String, ViewSchemeMappingInfoModel> getSchemeMappingInfoModelMap(DynamicObject detailObj, boolean buildList) {
    // Missing input yields an empty map rather than null, so callers can iterate without a null
    // check.
    if (detailObj == null) {
      return new HashMap<>(1);
    }

    DynamicObjectCollection targetCollection = detailObj.getDynamicObjectCollection("entryentity");
    if (targetCollection == null || targetCollection.isEmpty()) {
      return new HashMap<>(1);
    }

    Map<String, ViewSchemeMappingInfoModel> result = new HashMap<>(8);
    for (DynamicObject targetDyObj : targetCollection) {
      // Results are keyed by the target's form id read from the "billentity" reference. Two rows
      // for the same form id keep only the later one.
      String targetFormId = targetDyObj.getDynamicObject("billentity").getString("target_formid");
      ViewSchemeMappingInfoModel infoModel = detailMappingInfoModel(targetDyObj, buildList);
      result.put(targetFormId, infoModel);
    }

    return result;
  }

  /**
   * Copies the row's header values and folds its sub-rows into the field map, the formula map and,
   * when buildList is true, a list of FieldMappingModel objects.
   */
  private static ViewSchemeMappingInfoModel detailMappingInfoModel(DynamicObject targetDy, boolean buildList) {
    ViewSchemeMappingInfoModel infoModel = new ViewSchemeMappingInfoModel();
    infoModel.setMulSheets(targetDy.getString("sourcesheet"));
    infoModel.setSheetReleValue(targetDy.getString("relpropname"));
    infoModel.setImportWay(targetDy.getString("importtype"));
    infoModel.setKeyFields(targetDy.getString("replacekeyfield"));

    DynamicObjectCollection mappingDyCollection = targetDy.getDynamicObjectCollection("subentryentity");
    // With no sub-row collection the field, formula and list values of the model are left unset.
    if (mappingDyCollection != null) {
      Map<String, String> fieldMap = new HashMap<>(16);
      List<FieldMappingModel> fieldMappingModelList = new ArrayList<>(16);
      Map<String, Map<String, String>> formulaDescMap = new HashMap<>(16);

      for (DynamicObject mappingdy : mappingDyCollection) {
        String textField = mappingdy.getString("textfield");
        // Only fields mapped to a sheet column go into the field map, keyed by field number; for
        // example fieldnumber "a" with textfield "Col1" gives "a" to "Col1".
        if (StringUtils.isNotEmpty(textField)) {
          fieldMap.put(mappingdy.getString("fieldnumber"), textField);
        }

        String formulaDesc = mappingdy.getString("formuladesc");
        // Formula data is kept only when a formula description exists. A blank selectvalue is
        // reported as the SOURCEFIELD value.
        if (StringUtils.isNotEmpty(formulaDesc)) {
          Map<String, String> map = new HashMap<>(3);

          String selectValue = mappingdy.getString("selectvalue");
          if (StringUtils.isEmpty(selectValue)) {
            selectValue = SelectValueEnum.SOURCEFIELD.getValue();
          }

          map.put("selectvalue", selectValue);
          map.put("formuladesc", formulaDesc);
          map.put("formula", mappingdy.getString("formula"));
          map.put("formula_tag", mappingdy.getString("formula_tag"));
          formulaDescMap.put(mappingdy.getString("fieldnumber"), map);
        }

        // The list, unlike the field map, includes fields with no sheet column.
        if (buildList) {
          FieldMappingModel fieldMappingValue = new FieldMappingModel();
          fieldMappingValue.setStdFieldId(mappingdy.getString("fieldnumber"));
          fieldMappingValue.setStdPartName(mappingdy.getString("stdpartname"));
          fieldMappingValue.setStdFieldName(mappingdy.getString("fieldname"));
          // The flag is true exactly when mustinput is "1". buildTargetMapDyObj maps true back to
          // "1", so that value survives a round trip.
          fieldMappingValue.setNull("1".equals(mappingdy.getString("mustinput")));
          fieldMappingValue.setSheetField(mappingdy.getString("textfield"));
          fieldMappingModelList.add(fieldMappingValue);
        }

      }

      infoModel.setFieldMappingValue(fieldMap);
      infoModel.setFormulaDescMap(formulaDescMap);
      if (buildList) {
        infoModel.setFieldMappingModelList(fieldMappingModelList);
      }
    }

    return infoModel;
  }

  //endregion

  //region 引导方案模型转引导方案二开

  /**
   * 构建引导方案头部信息
   * @param baseInfoModel 引导方案模型
   * @return 引导方案二开头部数据
   */
  public static DynamicObject schemeDetailBaseInfoToDyObj(ViewSchemeBaseInfoModel baseInfoModel)
          throws DmwImptException {

    // A null model yields null instead of an object.
    if (baseInfoModel == null) {
      return null;
    }

    // The new guide header is always disabled and private, whatever the model holds. billno is
    // left unset, so a later guideToDetails auto-numbers it.
    DynamicObject baseDyObj = BusinessDataServiceHelper.newDynamicObject("dmw_importschemeguide");
    baseDyObj.set("billname", baseInfoModel.getName());
    baseDyObj.set("usestatus", "disable");
    baseDyObj.set("sharestatus", "private");
    baseDyObj.set("schemedesc", baseInfoModel.getDesc());
    // The "targetobjs" property must hold a multi-base-data collection for this cast to succeed.
    buildSchemeTargetCollection((MulBasedataDynamicObjectCollection) baseDyObj.get("targetobjs"), baseInfoModel.getTarget());

    return baseDyObj;
  }

  private static void buildSchemeTargetCollection(MulBasedataDynamicObjectCollection result, List<String> formIdList)
          throws DmwImptException {
    // A null or empty id list leaves the target collection empty.
    if (formIdList == null || formIdList.isEmpty()) {
      return;
    }

    for (String formId : formIdList) {
      // Each form id must resolve to an import target. The first unknown one throws code 2001, and
      // rows already added for earlier ids remain in the collection.
      DynamicObject tDyObj = TemplateMappingHelper.getImportTargetDyByFormId(formId);
      if (tDyObj == null) {
        throw new DmwImptException(String.format(
                ResManager.loadKDString("方案信息中存在不支持[%1$s]的目标业务对象。",
                        "SchemeDataPackageTransHelper_3", "imsc-dmw-platform", new Object[]{}), formId), 2001);
      }

      DynamicObject dynamicObject = result.addNew();
      dynamicObject.set("fbasedataid", tDyObj);
    }
  }

  /**
   * 构建引导方案明细Map
   * @param mapInfoModel 映射模型Map
   * @return 引导方案二开明细Map
   */
  public static Map<String, DynamicObject> buildSchemeMapToDyCollection(
          Map<String, ViewSchemeMappingInfoModel> mapInfoModel) throws DmwImptException {

    // Unlike getSchemeMappingInfoModelMap, an empty mapping is an error here, reported with code
    // 2001.
    if (mapInfoModel == null || mapInfoModel.isEmpty()) {
      throw new DmwImptException(ResManager.loadKDString("无任何的目标业务对象映射关系",
              "SchemeDataPackageTransHelper_4", "imsc-dmw-platform", new Object[]{}), 2001);
    }

    // The result keeps the same keys as the input, one new mapping object per target form id.
    Map<String, DynamicObject> targetMap = new HashMap<>(mapInfoModel.size());
    for (Map.Entry<String, ViewSchemeMappingInfoModel> entry : mapInfoModel.entrySet()) {
      targetMap.put(entry.getKey(), buildTargetMapDyObj(entry.getValue()));
    }

    return targetMap;
  }

  private static DynamicObject buildTargetMapDyObj(ViewSchemeMappingInfoModel mapInfoValue) {
    // Each call builds a fresh, unsaved mapping object from the model.
    DynamicObject targetMapDyObj = BusinessDataServiceHelper.newDynamicObject("dmw_schemefieldmapping");
    // 模板页签
    targetMapDyObj.set("mul_template_sheet_combo", mapInfoValue.getMulSheets());
    // 关联字段
    if (StringUtils.isNotEmpty(mapInfoValue.getSheetReleValue())) {
      // Empty values are skipped, so the new object keeps its own defaults for relation, import
      // way and key fields.
      targetMapDyObj.set("sheet_rele_combo", mapInfoValue.getSheetReleValue());
    }
    // 导入方式
    if (StringUtils.isNotEmpty(mapInfoValue.getImportWay())) {
      targetMapDyObj.set("std_import_way", mapInfoValue.getImportWay());
    }
    // 关键字段
    if (StringUtils.isNotEmpty(mapInfoValue.getKeyFields())) {
      targetMapDyObj.set("std_import_rele", mapInfoValue.getKeyFields());
    }
    List<FieldMappingModel> fieldMappingModelList = mapInfoValue.getFieldMappingModelList();
    // A model without a field list, such as one built with buildList false, yields a mapping with
    // no field lines, and its formula map is not used.
    if (fieldMappingModelList == null || fieldMappingModelList.isEmpty()) {
      return targetMapDyObj;
    }

    DynamicObjectCollection collection = targetMapDyObj.getDynamicObjectCollection("entryentity");
    for (FieldMappingModel model : fieldMappingModelList) {
      DynamicObject dynamicObject = collection.addNew();
      dynamicObject.set("stdfieldid", model.getStdFieldId());
      dynamicObject.set("stdpartname", model.getStdPartName());
      dynamicObject.set("stdfieldname", model.getStdFieldName());
      // A false flag leaves the required column null rather than "0".
      dynamicObject.set("stdfieldrequired", !model.isNull() ? null : "1");
      dynamicObject.set("sheetfield", model.getSheetField());
      // Formula data is matched by the field id. A field with no entry gets SOURCEFIELD as its
      // selectvalue and no formula values.
      Map<String, String> formula = mapInfoValue.getFormulaDescMap() == null ? null
              : mapInfoValue.getFormulaDescMap().get(model.getStdFieldId());
      dynamicObject.set("selectvalue", formula == null ? SelectValueEnum.SOURCEFIELD.getValue() : formula.get("selectvalue"));
      if (formula != null) {
        dynamicObject.set("formuladesc", formula.get("formuladesc"));
        dynamicObject.set("formula", formula.get("formula"));
        dynamicObject.set("formula_tag", formula.get("formula_tag"));
      }
    }

    return targetMapDyObj;
  }

  //endregion

}
