/*
 * Builds the list of fields a business form can import and matches those fields to the columns of
 * an uploaded file. getStdTemplateFieldList pushes and reads the form's standard import template
 * and turns its columns, in order, into FieldMappingModel objects. Each model gets a part name, a
 * header flag, a display name and a required flag, and a cloud-specific field modifier can
 * override that flag. getKeyFieldItems, reached through getFormFieldsMapping, builds its list from
 * runtime entity metadata instead and appends the primary key. autoInvokeKeyFieldMapping fills the
 * sheet field of each standard-field row by exact name or by similarity score, and each file
 * column goes to only one row.
 */
package kd.imsc.dmw.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.FieldMappingModel;
import kd.imsc.dmw.engine.multiimport.model.StdTemplateReadInfoModel;
import kd.imsc.dmw.enums.SelectValueEnum;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.modifier.FieldModifierBuilderFactory;
import kd.imsc.dmw.helper.modifier.IFieldModifier;
import kd.imsc.dmw.helper.similarity.proxy.StrSimilarityProxy;
import kd.imsc.dmw.helper.similarity.proxy.StrSimilarityResult;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * Holds only static helpers; the private constructor keeps the class from being instantiated.
 */
public class TemplateMappingHelper {

    private TemplateMappingHelper() {
    }

    /**
     * Logger，日志记录类对象
     */
    public static final Log logger = LogFactory.getLog(TemplateMappingHelper.class);

    /**
     * 标准字段标识
     */
    private static final String STDFIELDID = "stdfieldid";

    /**
     * 标准字段名称
     */
    private static final String STDFIELDNAME = "stdfieldname";

    /**
     * 标准字段所属对象
     */
    private static final String STDPARTNAME = "stdpartname";

    /**
     * 导入文件列名
     */
    private static final String SHEETFIELD = "sheetfield";

    /**
     * 是否单据头
     */
    private static final String STDBILLHEAD = "billhead";

    /**
     * 获得标准导入模板，基础字段列表
     *
     * @param formId 单据标识
     * @param formName 单据名称
     * @return java.util.List<kd.imsc.dmw.engine.multiimport.model.FieldMappingModel>
     */
    public static List<FieldMappingModel> getStdTemplateFieldList(String formId, String formName) throws DmwImptException {
        // Both values feed the template push and the template read, so an empty one fails at once
        // with error code 4001, before any remote work.
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(formName)) {
            throw new DmwImptException(ResManager.loadKDString("单据页面标识，或者单据名称为空！",
                    "TemplateMappingHelper_0",
                    "imsc-dmw-platform",
                    new Object[0]), 4001);
        }
        //增加导入设置的接口推送
        String rootUrl = StdTemplateReadHelper.pushBillTemplate(formId, formName);
        logger.info("Std Import Template Url {}", rootUrl);

        // A DmwImptException raised inside this block is logged and rethrown unchanged, and any
        // other exception is wrapped in a generic 4001 error; the push call above sits outside the
        // block, so its exceptions pass through unwrapped.
        try {
            // 获得单据的元数据信息
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            if (dataEntityType == null) {
                throw new DmwImptException(String.format(ResManager.loadKDString("[%1$s]元数据信息获取失败！",
                                "TemplateMappingHelper_1",
                                "imsc-dmw-platform",
                                new Object[0]),
                        formId), 4001);
            }

            //获得单据的标准导入模板信息，包括标识字段、描述字段
            StdTemplateReadInfoModel stdImportSchemeTemplate = StdTemplateReadHelper.getStdImportSchemeTemplate(formId, formName);
            if (stdImportSchemeTemplate == null) {
                throw new DmwImptException(String.format(ResManager.loadKDString("[%1$s]元数据全量模板获取失败！", "TemplateMappingHelper_2",
                                "imsc-dmw-platform",
                                new Object[0]),
                        formId), 4001);
            }
            // 将标准导入模板的第一行以及第二行的信息保存到对应的字段实体对象列表中
            List<ExcelFieldInfoModel> keyInfoModelList = stdImportSchemeTemplate.getKeyFieldList();
            // The name list is later indexed with the same column index as the key list, so the
            // two rows of the template must line up; only the key list is checked for emptiness.
            List<ExcelFieldInfoModel> nameInfoModelList = stdImportSchemeTemplate.getNameFieldList();
            if (keyInfoModelList == null || keyInfoModelList.isEmpty()) {
                throw new DmwImptException(String.format(ResManager.loadKDString("[%1$s]元数据全量模板字段标识获取失败！", "TemplateMappingHelper_3",
                                "imsc-dmw-platform",
                                new Object[0]),
                        formId), 4001);
            }
            //记录全量模板的字段属性信息
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            // Maps entity keys to their EntityType; each column's entry key is looked up here to
            // tell a grid entry (EntryType) from the header.
            List<FieldMappingModel> mappingModels = new ArrayList<>(16);
            logger.info("Std Template Column size {}", keyInfoModelList.size());
            int len = keyInfoModelList.size();

            //获取导入目标配置
            DynamicObject impTargetDyObj = getImportTargetDyByFormId(formId);
            // Without an import target record the form cannot be imported, and no modifier can be
            // chosen.
            if (impTargetDyObj == null) {
                throw new DmwImptException(String.format(ResManager.loadKDString("[%1$s]不支持目标业务对象的导入",
                                "TemplateMappingHelper_7",
                                "imsc-dmw-platform",
                                new Object[0]),
                        formId), 4001);
            }

            // The cloud code is the part of importcode before its first dot, so "abc.def" gives
            // "abc"; if the factory returns null, the required flags from the template are used as
            // they are.
            IFieldModifier iFieldModifier = FieldModifierBuilderFactory.getFieldModifierByCloudCode(impTargetDyObj.getString("importcode").split("\\.")[0]);


            // The index i is shared by the key list, the name list and getTemplateEntryInfo, so
            // all three must describe the same column at the same position.
            for (int i = 0; i < len; i++) {

                ExcelFieldInfoModel keyFieldInfoModel = keyInfoModelList.get(i);
                String fieldKey = keyFieldInfoModel.getValue();
                // 主要是为了处理单据体的字段标识，例如 billentry.taxrate 先用点号(.)分割标识字段，获取字段实体对象属性
                if (fieldKey.contains(".")) {
                    // Only the part before the first dot is kept, so the stored id and the
                    // metadata lookup use that prefix.
                    fieldKey = fieldKey.split("\\.")[0];
                }
                //避免重复存在（日期开始日期及结束日期）
                if (mappingModels.isEmpty() || !mappingModels.get(mappingModels.size() - 1).getStdFieldId().equals(fieldKey)) {
                    FieldMappingModel mappingModel = new FieldMappingModel();
                    mappingModel.setStdFieldId(fieldKey);
                    // 模板列对应的分录信息，格式为 分录名称#分录标识
                    String entryInfo = stdImportSchemeTemplate.getTemplateEntryInfo(i);

                    // If the entry info is empty or has no '#', the model is still added, but only
                    // its field id is set, with no part name, display name or required flag.
                    if (StringUtils.isNotEmpty(entryInfo) && entryInfo.contains("#")) {
                        String partName = entryInfo.split("#")[0].trim();
                        String entry = entryInfo.split("#")[1].trim();

                        // 分录为单据体时使用分录名称，否则partName设置为'基本信息'
                        EntityType entityType = allEntities.get(entry);
                        // An entry key missing from allEntities gives null, which is not an
                        // EntryType, so such a column falls into the header branch.
                        if (entityType instanceof EntryType) {
                            mappingModel.setStdPartName(partName);
                            //单据头标志
                            mappingModel.setPartHead(false);
                        } else {
                            //单据头标志
                            mappingModel.setStdPartName(ResManager.loadKDString("基本信息",
                                    "TemplateMappingHelper_4",
                                    "imsc-dmw-platform",
                                    new Object[0]));
                            mappingModel.setPartHead(true);
                        }

                        //获取元数据中的字段属性信息
                        IDataEntityProperty property = dataEntityType.getAllFields().get(fieldKey);
                        logger.info("index {} fieldKey {} partName {} entry {} ", i, fieldKey, partName, entry);
                        if (property != null) {
                            //模型内声明的字段属性信息，优先展示字段显示名称
                            mappingModel.setStdFieldName(property.getDisplayName().getLocaleValue());
                        } else {
                            //使用模板第二行的字段名称
                            mappingModel.setStdFieldName(nameInfoModelList.get(i).getValue());
                        }
                        //存在*号，代表必填字段
                        boolean isRequired = nameInfoModelList.get(i).getValue().startsWith("*");
                        //判断是否进行非空插件控制
                        if (iFieldModifier != null) {
                            // item1 true means the modifier wants to change this field; item2,
                            // when it is a Boolean, becomes the new required value, and any other
                            // item2 leaves the template's flag in place.
                            Tuple tuple = iFieldModifier.needModify(formId, fieldKey);
                            if (tuple != null && (boolean) tuple.item1) {
                                if (tuple.item2 != null && tuple.item2 instanceof Boolean) {
                                    isRequired = (boolean) tuple.item2;
                                }
                            }
                        }
                        // setNull stores the required flag: true when the column was starred in
                        // the template or forced to required by the modifier.
                        mappingModel.setNull(isRequired);
                    }

                    mappingModels.add(mappingModel);
                }
            }
            logger.info("Std Template parse size {}", mappingModels.size());
            return mappingModels;
        } catch (DmwImptException e) {
            logger.error(e);
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new DmwImptException(ResManager.loadKDString("获取业务对象字段映射失败，请稍后重试！",
                    "TemplateMappingHelper_5",
                    "imsc-dmw-platform",
                    new Object[0]), e, 4001);
        }
    }

    /**
     * 根据单据标识获得字段映射
     *
     * @param formId 单据标识
     * @return 字段映射模型对象列表
     */
    public static List<FieldMappingModel> getFormFieldsMapping(String formId) {
        return getKeyFieldItems(formId);
    }


    /**
     * 获得元数据信息指定节点下的叶子节点以及父节点的标识及名称存入到 FieldMappingModel对象集中,并返回集合
     *
     * @param formId 单据标识
     */
    private static List<FieldMappingModel> getKeyFieldItems(String formId) {
        // An empty id gives an empty list rather than an error.
        if (StringUtils.isEmpty(formId)) {
            return new ArrayList<>(1);
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        // For a query entity the designer metadata is read from the underlying entity name, but
        // the property loop below still walks the query type's own properties.
        if (entityType instanceof QueryEntityType) {
            formId = ((QueryEntityType) entityType).getEntityName();

        }
        List<FieldMappingModel> keyfieldItems = new ArrayList<>(16);
        // Runtime designer metadata is read so that each field's importable feature and control
        // class can be checked.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        Set<String> itemSet = new HashSet<>(16);
        entityItems.forEach(item -> {
            // 如果实体是字段类型，并且名称不为空以及字段是可导入的则加入到映射关系
            if (item instanceof Field) {
                Field<?> f = (Field<?>) item;

                // A field qualifies only if it has a field name, is importable, and is not one of
                // the excluded control kinds (checkbox, radio, modifier, picture, avatar, icon,
                // attachment, attachment count, print count, flex).
                if (StringUtils.isNotEmpty(f.getFieldName()) && f.getFeatures().isImportable() &&
                        !((item instanceof CheckBoxField)
                                || (item instanceof RadioField)
                                || (item instanceof RadioGroupField)
                                || (item instanceof ModifierField)
                                || (item instanceof PictureField)
                                || (item instanceof UserAvatarField)
                                || (item instanceof IconField)
                                || (item instanceof AttachmentCountField)
                                || (item instanceof AttachmentField)
                                || (item instanceof PrintCountField)
                                || (item instanceof FlexField))) {
                    itemSet.add(item.getKey());
                }

                // A date or time range adds its start and end sub-keys separately, each only when
                // its name is not blank; the range's own key may also have been added by the test
                // above.
                if (item instanceof DateRangeField && f.getFeatures().isImportable()) {
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(((DateRangeField) item).getStartDateFieldName())) {
                        itemSet.add(((DateRangeField) f).getStartDateFieldKey());
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(((DateRangeField) item).getEndDateFieldName())) {
                        itemSet.add(((DateRangeField) f).getEndDateFieldKey());
                    }
                }

                if (item instanceof TimeRangeField && f.getFeatures().isImportable()) {
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(((TimeRangeField) item).getStartDateFieldName())) {
                        itemSet.add(((TimeRangeField) f).getStartDateFieldKey());
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(((TimeRangeField) item).getEndDateFieldName())) {
                        itemSet.add(((TimeRangeField) f).getEndDateFieldKey());
                    }
                }
            }
        });
        // 获得元数据下的标准导入模板字段列表
        FieldMappingModel model;
        // Output order follows entityType.getProperties(), not the designer order; a property is
        // kept only when its name was collected in itemSet.
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (itemSet.contains(p.getName())) {
                model = new FieldMappingModel();
                model.setStdFieldId(p.getName())
                        .setStdFieldName(p.getDisplayName().getLocaleValue());
                keyfieldItems.add(model);
            }
        }
        // The primary key is appended last under the fixed "内码" label; autoInvokeKeyFieldMapping
        // compares a row's name with this same resource to recognise the id row.
        if (entityType.getPrimaryKey() != null) {
            model = new FieldMappingModel();
            model.setStdFieldId(entityType.getPrimaryKey().getName())
                    .setStdFieldName(ResManager.loadKDString("内码",
                            "TemplateMappingHelper_6",
                            "imsc-dmw-platform",
                            new Object[0]));
            keyfieldItems.add(model);
        }
        return keyfieldItems;
    }


    /**
     * Looks up the dmw_importtarget record whose target_formid equals formId, going through the
     * cache; it returns null for an empty id or when no record matches.
     */
    public static DynamicObject getImportTargetDyByFormId(String formId) {
        if (StringUtils.isEmpty(formId)) {
            return null;
        }
        QFilter qFilter = new QFilter("target_formid", "=", formId);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("dmw_importtarget", qFilter.toArray());
        if (dynamicObjectMap == null || dynamicObjectMap.isEmpty()) {
            return null;
        }
        // When several records match, which one is returned depends on the map's iteration order.
        return dynamicObjectMap.values().stream().findFirst().get();
    }

    /**
     * 根据标准字段名称在 stdfieldentry（标准模板字段）与 impttmplsheetfield（解析文件字段）进行自动匹配
     * 1. 匹配原则，同一个分录下字段名相同
     * 2. 优先级：标准字段名称和导入文件字段名称以及标准字段父节点与导入文件父节点相同
     *
     * @param collection  标准字段实体对象集
     * @param comboItemList  导入文件的字段属性集  Key:Sheet1.导入文件字段
     * @param mulSheetNameList 导入文件的sheet名称列表
     * @param targetName 单据名称
     * @param unChangeStdFieldSet 逻辑字段数据集合
     * @return 是否存在匹配的字段
     */
    public static boolean autoInvokeKeyFieldMapping(DynamicObjectCollection collection, List<ComboItem> comboItemList,List<String> mulSheetNameList,String targetName,Set<String> unChangeStdFieldSet) {
        // Each of these guards returns false before any row is touched.
        if (collection == null || collection.isEmpty()) {
            return false;
        }
        if (comboItemList == null || comboItemList.isEmpty()) {
            return false;
        }

        if (mulSheetNameList == null || mulSheetNameList.isEmpty()) {
            return false;
        }

        if(StringUtils.isEmpty(targetName)){
            return false;
        }

        boolean isMatch = false;

        Map<String,StrSimilarityResult> similarityResultMap = new HashMap<>(8);

        for (DynamicObject fieldDyObj : collection) {

            String stdFieldName = fieldDyObj.getString(STDFIELDNAME);
            // Rows whose id is in unChangeStdFieldSet are skipped entirely and keep their current
            // mapping.
            if (unChangeStdFieldSet.contains(fieldDyObj.getString(STDFIELDID))) {
                continue;
            }

            //初始化映射
            fieldDyObj.set(SHEETFIELD, null);
            fieldDyObj.set("selectvalue", SelectValueEnum.SOURCEFIELD.getValue());
            fieldDyObj.set("formuladesc", null);
            fieldDyObj.set("formula", null);
            fieldDyObj.set("formula_tag", null);

            // A column is a candidate when its value, with the sheet prefix up to the first dot
            // removed, equals the standard name; "Sheet1.Amount" matches "Amount", and a value
            // without a dot is compared whole.
            List<ComboItem> mapperFieldList = comboItemList.stream().filter(t-> {
                String value = t.getValue();
                if(value.contains(".")){
                    return value.substring(value.indexOf('.') + 1).equals(stdFieldName);
                }else{
                    return value.equals(stdFieldName);
                }

            }).collect(Collectors.toList());
            // The row's position is recorded so that the final pass can write back through
            // collection.get(idx).
            int idx = collection.indexOf(fieldDyObj);

            //完全匹配
            if(mapperFieldList!= null && mapperFieldList.size() == 1){
                isMatch = true;
                fieldDyObj.set(SHEETFIELD, mapperFieldList.get(0).getValue());
                similarityResultMap.put(mapperFieldList.get(0).getValue(),new StrSimilarityResult(mapperFieldList.get(0).getValue(), 2.0D,idx));
                continue;
            }

            //处理内码
            boolean idMapper = CommonUtils.isNull(mapperFieldList) &&("id".equals(fieldDyObj.getString(STDFIELDID))
                    || ResManager.loadKDString("内码",
                    "TemplateMappingHelper_6",
                    "imsc-dmw-platform",
                    new Object[0]).equals(fieldDyObj.getString(STDFIELDNAME)));
            // An id row with no exact candidate is left unmapped instead of being matched by
            // similarity.
            if(idMapper){
                fieldDyObj.set(SHEETFIELD, null);
                continue;
            }

            StrSimilarityResult similarityResult = null;

            // With one sheet, the field name is compared with the full column values, sheet prefix
            // included.
            if( mulSheetNameList.size() == 1){
                //取comboItemList具体的值
                List<String> sheetList =  comboItemList.stream().map( ComboItem::getValue).collect(Collectors.toList());
                Tuple<String,Double> similarityTuple = StrSimilarityProxy.getSimilaritiesWord(stdFieldName,sheetList);
                if(similarityTuple!=null){
                    similarityResult = new StrSimilarityResult(similarityTuple.item1,similarityTuple.item2,idx);
                }
            }else{

                // Header rows look in the sheet named after the target form; entry rows look in
                // the sheet named after their part name.
                String sheetName = fieldDyObj.getBoolean(STDBILLHEAD) ? targetName : fieldDyObj.getString(STDPARTNAME);
                //处理字段分组匹配
                if(mapperFieldList != null && mapperFieldList.size() > 1){
                    String matchValue = String.join(".",sheetName,stdFieldName);

                    //取comboItemList具体的值
                    List<String> sheetList =  mapperFieldList.stream().map( ComboItem::getValue).collect(Collectors.toList());

                    Tuple<String,Double> similarityTuple = StrSimilarityProxy.getSimilaritiesWord(matchValue, sheetList);
                    if(similarityTuple!=null){
                        similarityResult = new StrSimilarityResult(similarityTuple.item1,similarityTuple.item2,idx);
                    }
                } else{
                    // Otherwise the closest sheet name is found first, with 0.55f passed as the
                    // extra argument; the field is then compared only with that sheet's column
                    // names, prefix stripped, and the "sheet.column" value is rebuilt.
                    Tuple<String,Double> sheetMatchTuple = StrSimilarityProxy.getSimilaritiesWord(sheetName, mulSheetNameList, 0.55f);
                    if(sheetMatchTuple ==null){
                        fieldDyObj.set(SHEETFIELD,null);
                        continue;
                    }

                    //取comboItemList具体的值
                    List<String> sheetList =  comboItemList.stream().filter(t->t.getValue().startsWith(sheetMatchTuple.item1 + '.')).map( s -> s.getValue().substring(s.getValue().indexOf('.') + 1)).collect(Collectors.toList());
                    Tuple<String,Double> similarityTuple = StrSimilarityProxy.getSimilaritiesWord(stdFieldName,sheetList);
                    if(similarityTuple!=null){
                        similarityResult = new StrSimilarityResult(sheetMatchTuple.item1+'.'+similarityTuple.item1,similarityTuple.item2,idx);
                    }
                }
            }

            if(similarityResult == null){
                fieldDyObj.set(SHEETFIELD,null);
                continue;
            }

            // Results are keyed by matched column, so each column goes to one row: a higher score
            // replaces the stored result, and on a tie the earlier row keeps the column.
            StrSimilarityResult matchResult =similarityResultMap.get(similarityResult.getMatch());
            if(matchResult == null || matchResult.getScore() < similarityResult.getScore()){
                similarityResultMap.put(similarityResult.getMatch(),similarityResult);
            }
        }

        //更新相似度匹配的值（完全匹配的已在前面设置）
        Set<Map.Entry<String, StrSimilarityResult>> entrySet = similarityResultMap.entrySet();
        for(Map.Entry<String, StrSimilarityResult> entry: entrySet){
            // Only similarity results below 1.1 are written back here, because exact matches were
            // set earlier; a row that lost its column to a better score keeps the null set at the
            // reset.
            if(entry.getValue().getScore() < 1.1){
                collection.get(entry.getValue().getIdx()).set(SHEETFIELD, entry.getKey());
                isMatch = true;
            }
        }
        similarityResultMap.clear();
        return isMatch;
    }

}
