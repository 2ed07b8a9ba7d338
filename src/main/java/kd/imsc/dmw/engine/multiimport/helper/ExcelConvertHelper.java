/*
 * Converts rows read from a custom Excel import template into the standard import template
 * workbook of a target form. doTemplateConvertAction checks the configuration, loads the form
 * metadata and the standard template, rewrites some key header cells, then writes main-sheet rows
 * in batches from row index 4 and saves the result to a temporary .xlsx. Before each batch is
 * written, the base data values of that batch are gathered and queried. buildWriteExcelInfoModel
 * then swaps each base data cell for the property named by its standard key. createCustomFieldMap
 * and confirmMainSheet build the per-sheet mappings from custom columns and formulas to standard
 * columns. The per-row scratch maps relSheetMap and formulaRelSheetMap are cleared and refilled
 * for every row, so they carry nothing from one row to the next.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.OrgProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldMappingInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelRowInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.engine.multiimport.model.SheetDataInfoModel;
import kd.imsc.dmw.engine.multiimport.model.StdTemplateReadInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.StdTemplateReadHelper;
import kd.imsc.dmw.helper.TemplateMappingHelper;
import kd.imsc.dmw.helper.modifier.FieldModifierBuilderFactory;
import kd.imsc.dmw.helper.modifier.IFieldModifier;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.ImptFileUtils;
import kd.imsc.dmw.utils.StringUtil;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description: 转换助手类
 * <p>
 * Excel转换系统模板
 * <p>
 */
public class ExcelConvertHelper {

    /**
     * All members are static, so the private constructor keeps the helper from being created.
     */
    private ExcelConvertHelper() {
    }

    private static final Log logger;

    /**
     * The suffix is used twice: to check the input file name and to name the output file.
     */
    private static final String XLSX;

    static {
        logger = LogFactory.getLog(ExcelConvertHelper.class);
        XLSX = ".xlsx";
    }

    /**
     * Excel执行转换操作
     *
     * @param entryTargetObj
     * @param sheetColumnValueMap
     * @param dataExcel
     * @param sheetDataInfo
     * @return kd.bos.dataentity.Tuple<java.io.File, java.lang.Integer>
     * @throws DmwImptException
     */
    public static Tuple<File, Integer> doTemplateConvertAction(
            DynamicObject entryTargetObj,
            Map<String, ExcelFieldInfoModel> sheetColumnValueMap,
            File dataExcel,
            SheetDataInfoModel sheetDataInfo)
            throws DmwImptException {

        // Preconditions: the entry object must be present, and the data file must exist and have a
        // name ending in ".xlsx". Any failure is reported as code 5001.
        if (entryTargetObj == null || dataExcel == null || !dataExcel.exists() || !dataExcel.getName().endsWith(XLSX)) {
            throw new DmwImptException(ResManager.loadKDString("模板转换过程异常：入参异常!", "ExcelConvertHelper_0", "imsc-dmw-platform"), 5001);
        }

        // The target form id and display name both come from the billentity reference. They are
        // used later for metadata, for the standard template and for the output file name.
        String targetId = entryTargetObj.getDynamicObject("billentity").getString("target_formid");
        String targetName = entryTargetObj.getDynamicObject("billentity").getString("name");
        //读元数据
        MainEntityType dataEntityType = null;
        // A lookup that throws and a lookup that returns null both end in the same 5001 error.
        // Only the throwing case keeps the cause.
        try {
            dataEntityType = MetadataServiceHelper.getDataEntityType(targetId);
        } catch (Exception e) {
            logger.error(e);
            throw new DmwImptException(ResManager.loadKDString("模板转换过程异常：读取元数据失败!", "ExcelConvertHelper_1", "imsc-dmw-platform"), e, 5001);
        }
        if (dataEntityType == null) {
            throw new DmwImptException(ResManager.loadKDString("模板转换过程异常：读取元数据失败!", "ExcelConvertHelper_1", "imsc-dmw-platform"), 5001);
        }
        //模板字段与方案的字段关系
        Map<String, String> fieldMappingMap = buildStdKeyMapping(entryTargetObj.getDynamicObjectCollection("subentryentity"));
        // buildStdKeyMapping adds a key for every subentry row, even one with an empty textfield.
        // This check therefore fails only when there are no subentry rows, or when no fieldnumber
        // key survives.
        if (fieldMappingMap.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("模板转换过程异常：分录无任何的匹配字段!", "ExcelConvertHelper_2", "imsc-dmw-platform"), 5001);
        }

        //源Excel页签
        String sourceSheetNames = entryTargetObj.getString("sourcesheet");
        // The sheet list is only checked for presence here. It is not parsed.
        if (StringUtils.isEmpty(sourceSheetNames)) {
            throw new DmwImptException(ResManager.loadKDString("模板转换过程异常：未配置任何Excel页签!", "ExcelConvertHelper_4", "imsc-dmw-platform"), 5001);
        }
        StdTemplateReadInfoModel stdImportSchemeTemplate = StdTemplateReadHelper.getStdImportSchemeTemplate(targetId, targetName);
        // The key field list of the standard template drives header rewriting and column matching,
        // so an empty list is treated as a failed template read.
        if (stdImportSchemeTemplate == null || stdImportSchemeTemplate.getKeyFieldList() == null || stdImportSchemeTemplate.getKeyFieldList().isEmpty()) {
            throw new DmwImptException(String.format(ResManager.loadKDString("模板转换过程异常：获取[%1$s] [%2$s]的全量模板失败!", "ExcelConvertHelper_3", "imsc-dmw-platform"), targetId, targetName), 5001);
        }
        long startTime = System.currentTimeMillis();
        SXSSFWorkbook workbook = null;

        try {

            // The streaming workbook holds temporary files on disk. The finally block disposes of
            // them whether the conversion succeeds or fails.
            workbook = StdTemplateReadHelper.getStdImportTemplateStream(targetId, targetName);

            String relSheetField = entryTargetObj.getString("relpropname");

            // Modified key header cells are written into the first sheet before any data row. The
            // data rows start at index 4, below the template header rows.
            List<ExcelFieldInfoModel> fieldInfoModelList = doStdKeyFieldModifierAction(stdImportSchemeTemplate, targetId);

            SXSSFSheet sheetAt = workbook.getSheetAt(0);
            setCellByStdKeyFieldModifierAction(sheetAt, fieldInfoModelList);
            //写到第五行 excel
            int writeIndex = 4;

            // count counts main rows across the whole list. The modulo test on it marks each full
            // batch.
            int count = 0;
            long time = System.currentTimeMillis();
            List<ExcelRowInfoModel> mainRowList = sheetDataInfo.getMainSheetDataRowList();
            Map<String, IDataEntityProperty> propertyMap = dataEntityType.getAllFields();

            // When the main list is large, rows are gathered into batches of 100000. Each batch
            // gets its own base data prefetch, which keeps the value sets and query results
            // bounded.
            List<ExcelRowInfoModel> batchesRowList = new ArrayList<>(100000);
            int size = mainRowList.size();
            // Example with 250000 rows: the loop writes two batches of 100000. The 50000 left in
            // the list are written after the loop. With exactly 200000, the list is empty after
            // the loop and the final write is skipped.
            if (size > 100000) {
                for (ExcelRowInfoModel rowInfo : mainRowList) {
                    count++;
                    batchesRowList.add(rowInfo);
                    if (count % 100000 == 0) {
                        // writeIndex is carried from batch to batch, so each batch continues on
                        // the row after the last one written, including rows taken by linked
                        // relation-sheet rows.
                        writeIndex = createRowByBatchesRowList(sheetAt, batchesRowList, sheetDataInfo.getRelSheetRowFieldMap(), targetId, writeIndex, relSheetField, propertyMap);

                        // The list is cleared, not replaced, so the next batch reuses the same
                        // storage.
                        batchesRowList.clear();
                        logger.info("totalcount:" + count + "createRowByRelSheet end:" + (System.currentTimeMillis() - time));
                        time = System.currentTimeMillis();
                    }
                }
            } else {
                // A list of 100000 rows or fewer is written as a single batch, using the main list
                // directly.
                batchesRowList = mainRowList;
            }
            if (!batchesRowList.isEmpty()) {
                writeIndex = createRowByBatchesRowList(sheetAt, batchesRowList, sheetDataInfo.getRelSheetRowFieldMap(), targetId, writeIndex, relSheetField, propertyMap);
            }
            // The count includes the extra rows used by linked relation rows. Example: two main
            // rows, where the first has three linked entry rows, end at writeIndex 4+3+1 = 8, so
            // the count is 4.
            int totalCount = writeIndex - 4;
            File dFile = writeWorkbook(workbook, targetId, targetName);
            logger.info("createRow:" + totalCount + "doTemplateConvertAction->writeWorkbook end:" + (System.currentTimeMillis() - startTime));
            return Tuple.create(dFile, totalCount);
        } finally {
            // dispose() deletes the streaming temp files before close(). A close failure is only
            // logged, so the result or the original exception is what the caller sees.
            try {
                if (workbook != null) {
                    workbook.dispose();
                    workbook.close();
                }

            } catch (IOException e) {
                logger.error("doTemplateConvertAction workbook.close():", e);
            }

        }
    }

    /**
     * Writes one batch and returns the next free row index. It first prefetches the base data
     * referenced by the batch rows and by all relation-sheet rows. Then, for each main row, it
     * resolves the linked relation rows, writes the main row's cells and places the linked rows
     * beside and below it.
     */
    private static int createRowByBatchesRowList(SXSSFSheet sheetAt,
                                                 List<ExcelRowInfoModel> batchesRowList,
                                                 Map<String, Map<String, List<ExcelRowInfoModel>>> relSheetRowFieldMap,
                                                 String targetId,
                                                 int writeIndex, String relSheetField,
                                                 Map<String, IDataEntityProperty> propertyMap) {
        long time = System.currentTimeMillis();
        // Every relation-sheet row is added here, not only those linked to this batch. This way
        // the prefetch also covers values that the linked rows will write.
        List<ExcelRowInfoModel> rowInfoList = new ArrayList<>(batchesRowList);
        if (!CommonUtils.isNull(relSheetRowFieldMap)) {
            for (Entry<String, Map<String, List<ExcelRowInfoModel>>> map : relSheetRowFieldMap.entrySet()) {
                Map<String, List<ExcelRowInfoModel>> relSheetMap = map.getValue();
                for (Entry<String, List<ExcelRowInfoModel>> mapEntry : relSheetMap.entrySet()) {
                    rowInfoList.addAll(mapEntry.getValue());
                }
            }
        }
        Map<String, Map<String, List<DynamicObject>>> baseDataValueMap = createBaseDataFieldValueMap(targetId, rowInfoList, propertyMap, relSheetRowFieldMap, relSheetField);

        logger.info("createbaseDataFieldValueMap end:" + (System.currentTimeMillis() - time));
        // Scratch maps reused across rows. Both helper calls below clear them first, so values
        // from the previous row cannot leak into the next.
        Map<String, List<ExcelRowInfoModel>> relSheetMap = new HashMap<>(16);
        Map<String, List<ExcelRowInfoModel>> formulaRelSheetMap = new HashMap<>(16);

        for (ExcelRowInfoModel excelRowInfo : batchesRowList) {
            List<ExcelFieldMappingInfoModel> excelFieldInfoModelList = excelRowInfo.getExcelFieldInfoModelList();
            // Fills relSheetMap with the rows linked to this main row and returns the link value
            // that was read.
            String relValue = getRelSheetMap(excelRowInfo, relSheetRowFieldMap, excelFieldInfoModelList, relSheetField, relSheetMap);
            // The sheet of the first mapping is taken as the main sheet name. It is used to
            // register this row under the key "sheet.linkValue" for formula evaluation.
            putFormulaRelSheetMap(formulaRelSheetMap, excelRowInfo, relSheetMap, relValue, excelFieldInfoModelList.get(0).getSheetName());
            for (ExcelFieldMappingInfoModel fieldMapInfo : excelFieldInfoModelList) {
                String value = excelRowInfo.getFieldValue(fieldMapInfo, formulaRelSheetMap);
                // Empty values leave the cell blank, so no base data lookup is made and no cell is
                // created.
                if (!StringUtils.isNotEmpty(value)) {
                    continue;
                }
                // Mappings without a standard key, such as the relation column added in
                // createCustomFieldMap, are read for linking but never written.
                if (StringUtil.isEmpty(fieldMapInfo.getStdFieldKey())) {
                    continue;
                }
                // The metadata property is found from the part of the standard key before the
                // first dot. For example, "org.number" looks up "org".
                IDataEntityProperty property = propertyMap.get(fieldMapInfo.getStdFieldKey().split("\\.")[0]);
                ExcelFieldInfoModel excelModel = buildWriteExcelInfoModel(targetId, writeIndex, fieldMapInfo.getStdColumnIndex(), value, property, fieldMapInfo.getStdFieldKey(), baseDataValueMap);
                // SXSSF sheets return null for rows and cells not yet created, so both are created
                // on demand. This also lets relation rows fill cells in a row that already exists.
                SXSSFRow createRow = sheetAt.getRow(excelModel.getRow());
                if (createRow == null) {
                    createRow = sheetAt.createRow(excelModel.getRow());
                }

                SXSSFCell cell = createRow.getCell(excelModel.getColumn());
                if (cell == null) {
                    cell = createRow.createCell(excelModel.getColumn());
                }
                cell.setCellValue(excelModel.getValue());
            }

            // Linked rows are written starting on this same row. The index then moves past the
            // extra rows they used, and then by one more for the main row itself.
            if (!relSheetMap.isEmpty()) {
                int maxRows = createRowByRelSheet(writeIndex, relSheetMap, sheetAt, targetId, propertyMap, baseDataValueMap, formulaRelSheetMap);
                writeIndex = writeIndex + maxRows;
                relSheetMap.clear();
            }
            writeIndex++;

        }
        return writeIndex;
    }

    /**
     * Looks for the relation column among the row's custom-keyed mappings. The relation column is
     * the one whose part after the first dot equals relSheetField. The value read there selects
     * the linked rows from relSheetRowFieldMap. The search stops at the first value that has
     * linked rows. The last value read is returned even when nothing matched, and "" is returned
     * when no relation column exists.
     */
    private static String getRelSheetMap(ExcelRowInfoModel excelRowInfo, Map<String, Map<String, List<ExcelRowInfoModel>>> relSheetRowFieldMap, List<ExcelFieldMappingInfoModel> excelFieldInfoModelList, String relSheetField, Map<String, List<ExcelRowInfoModel>> relSheetMap) {
        String relValue = "";
        relSheetMap.clear();
        for (ExcelFieldMappingInfoModel fieldMapInfo : excelFieldInfoModelList) {
            String customFieldKey = fieldMapInfo.getCustomFieldKey();
            if (!StringUtils.isNotEmpty(customFieldKey)) {
                continue;
            }
            // Custom keys are built as "sheet.column", so the second part is the column header
            // compared with the configured relation property name.
            if (!customFieldKey.split("\\.")[1].equals(relSheetField)) {
                continue;
            }
            // The value is read without a formula map because the relation column is a plain
            // column, not an expression.
            relValue = excelRowInfo.getFieldValue(fieldMapInfo, null);
            if (StringUtils.isNotEmpty(relValue) && relSheetRowFieldMap.containsKey(relValue)) {
                relSheetMap.putAll(relSheetRowFieldMap.get(relValue));
                break;
            }
        }
        return relValue;
    }

    /**
     * Builds the map used to evaluate formulas for one row. When the row has linked rows, the row
     * is registered under "sheet.linkValue" next to them, so formula variables can read both the
     * main sheet and the linked sheets. Without linked rows, the map is left empty.
     */
    private static void putFormulaRelSheetMap(Map<String, List<ExcelRowInfoModel>> formulaRelSheetMap, ExcelRowInfoModel excelRowInfo, Map<String, List<ExcelRowInfoModel>> relSheetMap, String relValue, String sheetName) {
        formulaRelSheetMap.clear();
        if (!CommonUtils.isNull(relSheetMap)) {
            formulaRelSheetMap.put(buildSheetValueMapKey(sheetName, relValue), Collections.singletonList(excelRowInfo));
            formulaRelSheetMap.putAll(relSheetMap);
        }
    }

    /**
     * Gathers the distinct base data values in the given rows, one set per base entity, then
     * queries each entity once. The returned map is keyed by entity id and then by the matched
     * number or name.
     */
    private static Map<String, Map<String, List<DynamicObject>>> createBaseDataFieldValueMap(
            String targetId, List<ExcelRowInfoModel> batchesRowList,
            Map<String, IDataEntityProperty> propertyMap, Map<String, Map<String, List<ExcelRowInfoModel>>> relSheetRowFieldMap, String relSheetField) {
        if (CommonUtils.isNull(batchesRowList)) {
            return new HashMap<>(0);
        }
        Map<String, Set<String>> baseDataFieldValueMap = new HashMap<>(100);

        Iterator<ExcelRowInfoModel> iterator = batchesRowList.iterator();
        List<ExcelFieldMappingInfoModel> baseDataFieldMappingList = new ArrayList<>(100);
        Map<String, List<ExcelRowInfoModel>> relSheetMap = new HashMap<>(16);
        Map<String, List<ExcelRowInfoModel>> formulaRelSheetMap = new HashMap<>(16);
        buildBaseDataValueSet(relSheetRowFieldMap, propertyMap, baseDataFieldValueMap, iterator, baseDataFieldMappingList, relSheetMap, relSheetField, formulaRelSheetMap);
        return getBaseData(targetId, propertyMap, baseDataFieldValueMap, baseDataFieldMappingList);
    }

    /**
     * Only the first mapping found for each entity is listed, so each entity is queried once with
     * the union of the values from all its fields.
     */
    private static Map<String, Map<String, List<DynamicObject>>> getBaseData(String targetId, Map<String, IDataEntityProperty> propertyMap, Map<String, Set<String>> baseDataFieldValueMap, List<ExcelFieldMappingInfoModel> baseDataFieldMappingList) {
        Map<String, Map<String, List<DynamicObject>>> baseDataValueMap = new HashMap<>(16);
        for (ExcelFieldMappingInfoModel fieldMapInfo : baseDataFieldMappingList) {
            IDataEntityProperty property = propertyMap.get(fieldMapInfo.getStdFieldKey().split("\\.")[0]);
            String entityId = ((IBasedataField) property).getBaseEntityId();
            Set<String> valueSet = baseDataFieldValueMap.get(entityId);
            // Each entity is queried once. The entity's own number and name properties are used,
            // and "number" and "name" are the fallbacks when the metadata leaves them empty.
            if (!baseDataValueMap.containsKey(entityId)) {
                BasedataEntityType baseDataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityId);
                String numberProp = StringUtils.isEmpty(baseDataEntityType.getNumberProperty()) ? "number" : baseDataEntityType.getNumberProperty();
                String nameProp = StringUtils.isEmpty(baseDataEntityType.getNameProperty()) ? "name" : baseDataEntityType.getNameProperty();
                Map<String, List<DynamicObject>> baseDataMap = getBaseDataByNumberOrName(targetId, entityId, valueSet, property, numberProp, nameProp);
                // Results that CommonUtils.isNull flags are not stored. Cells for that entity then
                // find no entry and are handled as unmatched by buildWriteExcelInfoModel.
                if (!CommonUtils.isNull(baseDataMap)) {
                    baseDataValueMap.put(entityId, baseDataMap);
                }
            }
        }
        return baseDataValueMap;
    }

    /**
     * Walks the rows with the same relation and formula setup as the write pass. The values
     * collected here are therefore the same strings that will later be looked up when cells are
     * written.
     */
    private static void buildBaseDataValueSet(Map<String, Map<String, List<ExcelRowInfoModel>>> relSheetRowFieldMap, Map<String, IDataEntityProperty> propertyMap, Map<String, Set<String>> baseDataFieldValueMap, Iterator<ExcelRowInfoModel> iterator, List<ExcelFieldMappingInfoModel> baseDataFieldMappingList, Map<String, List<ExcelRowInfoModel>> relSheetMap, String relSheetField, Map<String, List<ExcelRowInfoModel>> formulaRelSheetMap) {
        while (iterator.hasNext()) {
            ExcelRowInfoModel excelRowInfo = iterator.next();
            List<ExcelFieldMappingInfoModel> excelFieldInfoModelList = excelRowInfo.getExcelFieldInfoModelList();
            String relValue = getRelSheetMap(excelRowInfo, relSheetRowFieldMap, excelFieldInfoModelList, relSheetField, relSheetMap);
            putFormulaRelSheetMap(formulaRelSheetMap, excelRowInfo, relSheetMap, relValue, excelFieldInfoModelList.get(0).getSheetName());
            for (ExcelFieldMappingInfoModel fieldMapInfo : excelFieldInfoModelList) {
                if (StringUtil.isEmpty(fieldMapInfo.getStdFieldKey())) {
                    continue;
                }
                IDataEntityProperty property = propertyMap.get(fieldMapInfo.getStdFieldKey().split("\\.")[0]);
                // Only base data fields need a lookup. Other properties, and keys with no metadata
                // property, are skipped.
                if (!(property instanceof IBasedataField)) {
                    continue;
                }
                String entityId = ((IBasedataField) property).getBaseEntityId();
                String value = excelRowInfo.getFieldValue(fieldMapInfo, formulaRelSheetMap);
                if (StringUtil.isEmpty(value)) {
                    continue;
                }
                // The first mapping seen for an entity is recorded in baseDataFieldMappingList so
                // that getBaseData can recover the property. Later fields of the same entity only
                // add values to the shared set, and duplicate values collapse in the set.
                if (!baseDataFieldValueMap.containsKey(entityId)) {
                    baseDataFieldMappingList.add(fieldMapInfo);
                    Set<String> valueSet = new HashSet<>(10000);
                    valueSet.add(value);
                    baseDataFieldValueMap.put(entityId, valueSet);
                } else {
                    baseDataFieldValueMap.get(entityId).add(value);
                }
            }
        }
    }

    /**
     * Removes a single leading comma and splits on commas. The result is a fixed-size list backed
     * by the array.
     */
    private static List<String> parseSheetList(String sheetNames) {
        //clean the `,`
        if (sheetNames.startsWith(",")) {
            sheetNames = sheetNames.replaceFirst(",", "");
        }
        return Arrays.asList(sheetNames.split(","));
    }

    /**
     * Builds the mappings from the configured subentry rows, grouped by source sheet. Each
     * subentry with a custom column or a formula becomes one mapping. That mapping is then tied to
     * the standard key field whose first part equals the subentry's fieldnumber. Each sheet that
     * has the configured relation column also gets an extra mapping with no standard key, used
     * only for linking.
     */
    public static Map<String, List<ExcelFieldMappingInfoModel>> createCustomFieldMap(DynamicObject entryTargetObj, StdTemplateReadInfoModel stdImportSchemeTemplate, ImportTemplateReadInfoModel templateReadInfoModel, Tuple<Boolean, String> mainSheetResp) {

        List<String> sheetList = parseSheetList(entryTargetObj.getString("sourcesheet"));

        Map<String, ExcelFieldInfoModel> sheetColumnValueMap = diyTemplateDataPrepare(templateReadInfoModel, sheetList);
        Map<String, ExcelFieldInfoModel> sheetformulaColumnMap = diyTemplateDataPrepareByFormula(templateReadInfoModel, sheetList);
        Map<String, List<ExcelFieldMappingInfoModel>> customFieldMap = new HashMap<>(stdImportSchemeTemplate.getKeyFieldList().size());
        DynamicObjectCollection subEntryColl = entryTargetObj.getDynamicObjectCollection("subentryentity");
        String targetId = entryTargetObj.getDynamicObject("billentity").getString("target_formid");
        for (DynamicObject fieldMappingObj : subEntryColl) {
            String customField = fieldMappingObj.getString("textfield");
            String expression = fieldMappingObj.getString("formula_tag");
            if (!StringUtils.isEmpty(customField) || !StringUtils.isEmpty(expression)) {
                ExcelFieldMappingInfoModel mappingInfoModel = ExcelFieldMappingInfoModel.getInstance();
                // A custom field is normally "sheet.column", so the sheet is its first part.
                // Formula-only rows set the sheet below.
                String sheetName = StringUtils.isEmpty(customField) ? null : customField.split("\\.")[0].trim();
                if (!StringUtils.isEmpty(customField)) {
                    //未确认主页签时，以返回的页签名补全字段键
                    if (!mainSheetResp.item1) {
                        // Example: if confirmMainSheet returned (false, "Sheet1") and the custom
                        // field is "Code", the lookup key becomes "Sheet1.Code".
                        sheetName = mainSheetResp.item2;
                        customField = buildSheetValueMapKey(sheetName, customField);
                    }
                    // The key must be present in sheetColumnValueMap, built from the header values
                    // of the listed sheets, because its column is read directly.
                    ExcelFieldInfoModel fieldModel = sheetColumnValueMap.get(customField);
                    mappingInfoModel.setExcelFieldMappingInfoModel(customField, fieldModel.getColumn(), "");

                    mappingInfoModel.setSheetName(fieldModel.getSheetName());

                } else if (!StringUtils.isEmpty(expression)) {
                    // Formula mappings are grouped under the sheet name returned by
                    // confirmMainSheet, and they carry the expression instead of a column.
                    sheetName = mainSheetResp.item2;
                    CRFormula formula = SerializationUtils.fromJsonString(expression, CRFormula.class);
                    expression = formula.getExpression();
                    // Formula variables are matched against "sheetNumber.columnLetter" keys. A
                    // variable with no such key is ignored. Matched variables are grouped by their
                    // sheet so their values can be read from the right rows.
                    String[] vars = FormulaEngine.extractVariables(expression);
                    Map<String, List<ExcelFieldMappingInfoModel>> expressionFieldMap = new HashMap<>(16);
                    for (String var : vars) {
                        if (!sheetformulaColumnMap.containsKey(var)) {
                            continue;
                        }
                        ExcelFieldInfoModel fieldModel = sheetformulaColumnMap.get(var);
                        String formulaSheetName = fieldModel.getSheetName();
                        List<ExcelFieldMappingInfoModel> expressionFieldList;
                        if (!expressionFieldMap.containsKey(formulaSheetName)) {
                            expressionFieldList = new ArrayList<>(16);
                            expressionFieldMap.put(formulaSheetName, expressionFieldList);
                        } else {
                            expressionFieldList = expressionFieldMap.get(formulaSheetName);
                        }

                        ExcelFieldMappingInfoModel formulaMappingInfoModel = ExcelFieldMappingInfoModel.getInstance();

                        formulaMappingInfoModel.setExcelFieldMappingInfoModel(var, fieldModel.getColumn(), expression);

                        formulaMappingInfoModel.setSheetName(fieldModel.getSheetName());
                        expressionFieldList.add(formulaMappingInfoModel);
                    }
                    mappingInfoModel.setExpressionFieldMap(expressionFieldMap);
                    // A formula mapping has an empty custom key and column 0. getRelSheetMap skips
                    // it, and its value comes from the expression.
                    mappingInfoModel.setExcelFieldMappingInfoModel("", 0, expression);

                    mappingInfoModel.setSheetName(sheetName);
                }

                String standardField = fieldMappingObj.getString("fieldnumber");
                // The first standard key field whose first part equals fieldnumber supplies the
                // target column and the entry flag. With no match, the standard key stays unset,
                // and the mapping is read but never written.
                for (ExcelFieldInfoModel stdFieldInfo : stdImportSchemeTemplate.getKeyFieldList()) {
                    String stdKeyId = stdFieldInfo.getValue().split("\\.")[0];
                    if (!standardField.equals(stdKeyId)) {
                        continue;
                    }
                    mappingInfoModel.setStdFieldKey(stdFieldInfo.getValue());

                    mappingInfoModel.setStdFieldName(fieldMappingObj.getString("fieldname"));
                    mappingInfoModel.setStdColumnIndex(stdFieldInfo.getColumn());
                    mappingInfoModel.setFieldEntry(stdImportSchemeTemplate.isFieldEntry(targetId, stdFieldInfo));
                    break;
                }

                // Mappings are grouped per sheet, in subentry order. Each new list is sized for
                // the whole subentry collection.
                if (customFieldMap.containsKey(sheetName)) {
                    customFieldMap.get(sheetName).add(mappingInfoModel);
                } else {
                    List<ExcelFieldMappingInfoModel> list = new ArrayList<>(subEntryColl.size());
                    list.add(mappingInfoModel);
                    customFieldMap.put(sheetName, list);

                }
            }
        }
        for (Entry<String, List<ExcelFieldMappingInfoModel>> mapEntry : customFieldMap.entrySet()) {
            String relSheetField = entryTargetObj.getString("relpropname");
            if (StringUtil.isNotEmpty(relSheetField)) {
                String customFieldKey = buildSheetValueMapKey(mapEntry.getKey(), relSheetField);
                // The relation column is added only to sheets that actually have a column with
                // that header. Sheets without it cannot be linked.
                if (sheetColumnValueMap.containsKey(customFieldKey)) {
                    int columnIndex = sheetColumnValueMap.get(customFieldKey).getColumn();
                    ExcelFieldMappingInfoModel relMappingInfoModel = ExcelFieldMappingInfoModel.getInstance();
                    relMappingInfoModel.setExcelFieldMappingInfoModel(customFieldKey, columnIndex, "");
                    mapEntry.getValue().add(relMappingInfoModel);
                }
            }
        }
        return customFieldMap;
    }

    /**
     * 写入全量template Excel
     *
     * @param workbook
     * @param targetId
     * @param targetName
     * @return dFile
     * @throws DmwImptException
     */
    private static File writeWorkbook(SXSSFWorkbook workbook, String targetId, String targetName) throws DmwImptException {
        try {
            // The directory and file names both include the current time in milliseconds, which
            // keeps repeated conversions of the same form apart.
            String dirName = String.format("%s_%s", targetId, String.valueOf(System.currentTimeMillis()));
            File downloadDir = ImptFileUtils.createTempDir(dirName);
            File dFile = new File(downloadDir.getAbsolutePath() + File.separator + targetId + "_" + targetName + "_" + System.currentTimeMillis() + XLSX);
            // A leftover file with the same name is deleted so that the workbook is written into
            // an empty new file.
            if (dFile.exists()) {
                FileUtils.delete(dFile);
            }
            dFile.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(dFile)) {
                workbook.write(fos);
            }
            return dFile;
        } catch (Exception e) {

            // Any failure while creating or writing the file is reported as code 3001.
            throw new DmwImptException(ResManager.loadKDString("写入全量数据模板失败。", "ExcelConvertHelper_9", "imsc-dmw-platform"), 3001);
        }
    }

    /**
     * Writes each modified header model into its own row and column of the sheet. Missing rows and
     * cells are created first.
     */
    private static void setCellByStdKeyFieldModifierAction(SXSSFSheet sheetAt, List<ExcelFieldInfoModel> fieldInfoModelList) {
        for (ExcelFieldInfoModel excelModel : fieldInfoModelList) {
            int rowIndex = excelModel.getRow();
            int columnIndex = excelModel.getColumn();
            String value = excelModel.getValue();
            SXSSFRow row = sheetAt.getRow(rowIndex);
            if (row == null) {
                row = sheetAt.createRow(rowIndex);
            }

            SXSSFCell cell = row.getCell(columnIndex);
            if (cell == null) {
                cell = row.createCell(columnIndex);
            }
            cell.setCellValue(value);
        }
    }


    /**
     * Writes the linked rows of one main row and returns how many rows beyond the main row they
     * take. Each linked list starts on the main row's own index.
     */
    private static int createRowByRelSheet(int writeIndex, Map<String, List<ExcelRowInfoModel>> relSheetMap, SXSSFSheet sheetAt, String targetFormId, Map<String, IDataEntityProperty> propertyMap, Map<String, Map<String, List<DynamicObject>>> baseDataValueMap, Map<String, List<ExcelRowInfoModel>> formulaRelSheetMap) {
        int maxRows = 0;
        for (Entry<String, List<ExcelRowInfoModel>> mapEntry : relSheetMap.entrySet()) {
            List<ExcelRowInfoModel> relRowInfoList = mapEntry.getValue();
            // Every linked list restarts at the main row, so lists from different sheets are
            // written side by side in the same rows and do not stack.
            int relWriteIndex = writeIndex;
            for (ExcelRowInfoModel rowInfo : relRowInfoList) {
                boolean isFieldEntry = false;

                List<ExcelFieldMappingInfoModel> excelFieldInfoModelList = rowInfo.getExcelFieldInfoModelList();
                for (ExcelFieldMappingInfoModel fieldMapInfo : excelFieldInfoModelList) {
                    if (StringUtil.isEmpty(fieldMapInfo.getStdFieldKey())) {
                        continue;
                    }

                    IDataEntityProperty property = propertyMap.get(fieldMapInfo.getStdFieldKey().split("\\.")[0]);
                    ExcelFieldInfoModel excelModel = buildWriteExcelInfoModel(targetFormId, relWriteIndex, fieldMapInfo.getStdColumnIndex(), rowInfo.getFieldValue(fieldMapInfo, formulaRelSheetMap), property, fieldMapInfo.getStdFieldKey(), baseDataValueMap);
                    SXSSFRow createRow = sheetAt.getRow(excelModel.getRow());
                    if (createRow == null) {
                        createRow = sheetAt.createRow(excelModel.getRow());
                    }
                    SXSSFCell cell = createRow.getCell(excelModel.getColumn());
                    if (cell == null) {
                        cell = createRow.createCell(excelModel.getColumn());
                    }
                    cell.setCellValue(excelModel.getValue());

                    // The flag ends up holding the entry setting of the last mapped field in the
                    // row. Only that value decides whether the next linked row moves down.
                    isFieldEntry = fieldMapInfo.isFieldEntry();
                }
                if(isFieldEntry){
                    relWriteIndex++;
                    // The extra row count comes from the list size minus one, because the first
                    // linked row shares the main row. Example: three entry rows written at 4, 5
                    // and 6 give 2, so the caller moves from 4 to 6 and then to 7.
                    maxRows = Math.max(maxRows, relRowInfoList.size() - 1);
                }
            }
        }

        return maxRows;
    }


    /**
     * 获取diy模板信息
     *
     * @param infoModel
     * @return Map<String, ExcelFieldInfoModel>
     */
    public static Map<String, ExcelFieldInfoModel> diyTemplateDataPrepare(ImportTemplateReadInfoModel infoModel, List<String> sheetNameList) {
        // Returns an empty map when there is no template data or no sheet list, and callers then
        // find no columns.
        if (infoModel == null || infoModel.getSheetTemplateMap() == null || infoModel.getSheetTemplateMap().isEmpty() || sheetNameList == null || sheetNameList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, ExcelFieldInfoModel> sheetColumnValueMap = new HashMap<>(16);
        for (Entry<String, List<ExcelFieldInfoModel>> entry : infoModel.getSheetTemplateMap().entrySet()) {
            String sheetName = entry.getKey();
            // Only the sheets listed in the configuration are indexed.
            if (!sheetNameList.contains(sheetName)) {
                continue;
            }
            List<ExcelFieldInfoModel> values = entry.getValue();

            for (ExcelFieldInfoModel columnEntry : values) {
                String columnValueKey = buildSheetValueMapKey(sheetName, columnEntry.getValue());
                // The key is "sheetName.headerValue". If a sheet has two columns with the same
                // header, the later one replaces the earlier.
                sheetColumnValueMap.put(columnValueKey, columnEntry);
            }

        }
        return sheetColumnValueMap;
    }

    /**
     * 获取diy模板信息（以页签编号和列字母为键，供公式使用）
     *
     * @param infoModel
     * @return Map<String, ExcelFieldInfoModel>
     */
    private static Map<String, ExcelFieldInfoModel> diyTemplateDataPrepareByFormula(ImportTemplateReadInfoModel infoModel, List<String> sheetNameList) {
        if (infoModel == null || infoModel.getSheetTemplateMap() == null || infoModel.getSheetTemplateMap().isEmpty() || sheetNameList == null || sheetNameList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, ExcelFieldInfoModel> sheetColumnValueMap = new HashMap<>(16);
        for (Entry<String, List<ExcelFieldInfoModel>> entry : infoModel.getSheetTemplateMap().entrySet()) {
            String sheetName = entry.getKey();
            if (!sheetNameList.contains(sheetName)) {
                continue;
            }
            List<ExcelFieldInfoModel> values = entry.getValue();

            for (ExcelFieldInfoModel columnEntry : values) {
                // Keyed by "sheetNumber.columnLetter", the form in which formula variables refer
                // to cells.
                String columnValueKey = buildSheetValueMapKey(columnEntry.getSheetNumber(), columnEntry.getColumnLetter());
                sheetColumnValueMap.put(columnValueKey, columnEntry);
            }

        }
        return sheetColumnValueMap;
    }

    /**
     * Joins the two parts with a dot. This is the key format used for the column maps, for custom
     * field keys and for formula keys.
     */
    public static String buildSheetValueMapKey(String sheetName, String value) {
        return String.join(".", sheetName, value);
    }

    /**
     * 构建方案模板的字段与导入模板的字段关系
     *
     * @param fieldMappingCollection
     * @return Map<String, String>
     */
    public static Map<String, String> buildStdKeyMapping(DynamicObjectCollection fieldMappingCollection) {
        Map<String, String> keyFieldMap = new HashMap<>(fieldMappingCollection.size());
        for (DynamicObject fieldMappingObj : fieldMappingCollection) {
            // Maps each standard fieldnumber to its custom "sheet.column" text. If a fieldnumber
            // repeats, the last subentry wins.
            keyFieldMap.put(fieldMappingObj.getString("fieldnumber"), fieldMappingObj.getString("textfield"));
        }
        return keyFieldMap;
    }

    /**
     * Returns whether a main sheet was confirmed, together with a sheet name. A single configured
     * sheet is returned unconfirmed, and its fields then need the sheet prefix added. With several
     * sheets, the first key field in template order whose custom mapping is non-empty gives the
     * sheet part of that mapping. Example: a key "number.x" mapped to "Sheet2.Code" gives (true,
     * "Sheet2").
     */
    public static Tuple<Boolean, String> confirmMainSheet(String sheetNames, List<ExcelFieldInfoModel> keyFieldModelList, Map<String, String> fieldMappingMap) {
        //clean the `,`
        if (sheetNames.startsWith(",")) {
            sheetNames = sheetNames.replaceFirst(",", "");
        }
        String[] sheetNameArray = sheetNames.split(",");
        if (sheetNameArray.length == 1) {
            return Tuple.create(Boolean.FALSE, sheetNameArray[0]);
        }
        for (int i = 0; i < keyFieldModelList.size(); i++) {
            ExcelFieldInfoModel model = keyFieldModelList.get(i);
            String docValue = fieldMappingMap.get(model.getValue().split("\\.")[0]);
            if (!StringUtils.isEmpty(docValue)) {
                return Tuple.create(Boolean.TRUE, docValue.split("\\.")[0]);
            }
        }
        // When no key field is mapped, the whole cleaned sheet list string is returned
        // unconfirmed.
        return Tuple.create(Boolean.FALSE, sheetNames);
    }

    /**
     * 通过编码或名称获取基础资料
     *
     * @param formId
     * @param entityId
     * @param valueSet
     * @param keyProperty
     * @param numberProp
     * @param nameProp
     * @return java.util.Map<java.lang.String, java.util.List < kd.bos.dataentity.entity.DynamicObject>>
     */
    private static Map<String, List<DynamicObject>> getBaseDataByNumberOrName(String formId, String entityId, Set<String> valueSet, IDataEntityProperty keyProperty, String numberProp, String nameProp) {
        // Looks values up first by number and then, for the values left over, by name. Both result
        // groups go into one map, keyed by the matched number or name. The value set passed in is
        // changed: numbers that were found are removed from it.
        if (CommonUtils.isNull(valueSet)) {
            return new HashMap<>(0);
        }
        String selectFields = String.join(",", numberProp, nameProp);
        // A single IN query covers every distinct value of the entity and fetches only the number
        // and name properties.
        QFilter filter = new QFilter(numberProp, QCP.in, valueSet);
        DynamicObjectCollection dynColl = QueryServiceHelper.query(entityId, selectFields, filter.toArray());
        Map<String, List<DynamicObject>> baseDataMap = new HashMap<>(1000);
        if (!CommonUtils.isNull(dynColl)) {
            for (DynamicObject dynamicObject : dynColl) {
                // Values found as numbers are removed, so only unmatched values go on to the name
                // query.
                valueSet.remove(dynamicObject.getString(numberProp));
            }
            // Grouping keeps every record with the same number, and buildWriteExcelInfoModel
            // inspects that list to detect ambiguity.
            baseDataMap.putAll(dynColl.stream().collect(Collectors.groupingBy(o -> o.getString(numberProp))));
        }
        if (!CommonUtils.isNull(valueSet)) {
            filter = new QFilter(nameProp, QCP.in, valueSet);

            // The name lookup is restricted by structure.view. For organisation properties the
            // view depends on the org function: "01" selects 1 and any other value selects 15. The
            // same filter with 15 is applied when the form is bd_address and the entity is
            // bos_org.
            if (keyProperty instanceof OrgProp) {
                String orgFunc = ((OrgProp) keyProperty).getOrgFunc();
                int structureView = 15;
                if ("01".equals(orgFunc)) {
                    structureView = 1;
                }
                filter = filter.and(new QFilter("structure.view", QCP.equals, structureView));
            } else if ("bd_address".equals(formId) && "bos_org".equals(entityId)) {
                filter = filter.and(new QFilter("structure.view", QCP.equals, 15));
            }

            DynamicObjectCollection dynDataColl = QueryServiceHelper.query(entityId, selectFields, filter.toArray());
            // Results are grouped by name. Name keys are merged into the same map as number keys,
            // which lets a cell value match either way.
            baseDataMap.putAll(dynDataColl.stream().collect(Collectors.groupingBy(o -> o.getString(nameProp))));
        }
        return baseDataMap;
    }

    /**
     * 构建写模板所使用的模型
     *
     * @param targetId
     * @param writeRowIndex
     * @param writeColumnIndex
     * @param fillValue
     * @param property
     * @param keyField
     * @param baseDataValueMap
     * @return kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel
     */
    public static ExcelFieldInfoModel buildWriteExcelInfoModel(
            String targetId,
            int writeRowIndex,
            int writeColumnIndex,
            String fillValue,
            IDataEntityProperty property,
            String keyField, Map<String, Map<String, List<DynamicObject>>> baseDataValueMap) {

        // Builds the cell to write. Non-base-data values, and empty values, are written as given.
        // A base data value is looked up in the prefetched map and replaced by the property named
        // after the dot in the standard key.
        ExcelFieldInfoModel writeFieldInfoModel = ExcelFieldInfoModel.getInstance();
        writeFieldInfoModel.setRow(writeRowIndex);
        writeFieldInfoModel.setColumn(writeColumnIndex);
        if (property instanceof IBasedataField && !StringUtil.isEmpty(fillValue)) {
            // The part after the dot names the base data property to output. For example,
            // "org.number" writes the matched record's number.
            String baseDataField = keyField.split("\\.")[1].trim();
            String entityId = ((IBasedataField) property).getBaseEntityId();
            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityId);
            String numberProp = StringUtils.isEmpty(dataEntityType.getNumberProperty()) ? "number" : dataEntityType.getNumberProperty();

            List<DynamicObject> baseDataValueList = null;
            if (baseDataValueMap.containsKey(entityId)) {
                baseDataValueList = baseDataValueMap.get(entityId).get(fillValue);
            }
            // With no match, a number column gets a localized message reporting 0 records found.
            // Any other column keeps the raw input.
            if (baseDataValueList == null || CommonUtils.isNull(baseDataValueList)) {
                if (baseDataField.equals(numberProp)) {
                    writeFieldInfoModel.setValue(String.format(ResManager.loadKDString("请确认正确[%1$s]基础资料编码，找到[%2$d]个[%3$s]的基础资料", "ExcelConvertHelper_8", "imsc-dmw-platform"), fillValue, 0, fillValue));
                } else {
                    writeFieldInfoModel.setValue(fillValue);
                }
                return writeFieldInfoModel;
            } else if (baseDataValueList.size() > 1) {
                if (baseDataField.equals(numberProp)) {
                    String confirmNumber = confirmNumber(baseDataValueList, numberProp);
                    if (StringUtils.isEmpty(confirmNumber)) {
                        writeFieldInfoModel.setValue(String.format(ResManager.loadKDString("请确认正确[%1$s]基础资料编码，找到[%2$d]个[%3$s]的基础资料", "ExcelConvertHelper_8", "imsc-dmw-platform"), fillValue, baseDataValueList.size(), fillValue));
                    } else {
                        writeFieldInfoModel.setValue(confirmNumber);
                    }
                } else {
                    writeFieldInfoModel.setValue(String.valueOf(baseDataValueList.get(0).get(baseDataField)));
                }
                return writeFieldInfoModel;
            }
            // Single match. Example: an input "Head Office" that matched one record by name, with
            // key "org.number", is written as that record's number.
            fillValue = String.valueOf(baseDataValueList.get(0).get(baseDataField));
        }
        writeFieldInfoModel.setValue(fillValue);
        return writeFieldInfoModel;
    }

    /**
     * Returns the number shared by every record in the list. It returns null when the list is
     * empty or when any two numbers differ.
     */
    private static String confirmNumber(List<DynamicObject> dataValueList, String numberProp) {
        if (dataValueList == null || dataValueList.isEmpty()) {
            return null;
        }
        String resp = null;
        for (DynamicObject dataValue : dataValueList) {
            String tempResp = String.valueOf(dataValue.getString(numberProp));
            // The first record sets the reference number, and each later record must match it.
            if (resp == null) {
                resp = tempResp;
                continue;
            } else if (!resp.equals(tempResp)) {
                return null;
            }
        }
        return resp;
    }

    /**
     * 全量模板的关键字段修改
     *
     * @param stdImportSchemeTemplate
     * @param formId
     * @return java.util.List<kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel>
     */
    private static List<ExcelFieldInfoModel> doStdKeyFieldModifierAction(StdTemplateReadInfoModel stdImportSchemeTemplate, String formId) {
        // Rewrites the header names of key fields as directed by the field modifier found for the
        // target's import code. It returns only the models that changed, and each returned model
        // keeps its row and column. An empty list, meaning the headers stay unchanged, is returned
        // when there are no key fields, no import target or no modifier.
        List<ExcelFieldInfoModel> keyFieldList = stdImportSchemeTemplate.getKeyFieldList();
        if (keyFieldList == null || keyFieldList.isEmpty()) {
            return new ArrayList<>(0);
        }

        DynamicObject impTargetDyObj = TemplateMappingHelper.getImportTargetDyByFormId(formId);
        if (impTargetDyObj == null) {
            return new ArrayList<>(0);
        }
        // The modifier is chosen by the first dotted part of the target's importcode.
        IFieldModifier iFieldModifier = FieldModifierBuilderFactory.getFieldModifierByCloudCode(impTargetDyObj.getString("importcode").split("\\.")[0]);
        if (iFieldModifier == null) {
            return new ArrayList<>(0);
        }
        List<ExcelFieldInfoModel> modifierKeyFieldList = new ArrayList<>(4);

        List<ExcelFieldInfoModel> nameFieldList = stdImportSchemeTemplate.getNameFieldList();
        ExcelFieldInfoModel model;
        // Key fields and name fields are read at the same index, so the name list must be at least
        // as long as the key list and in the same order.
        for (int i = 0, size = keyFieldList.size(); i < size; i++) {
            String stdKeyId = keyFieldList.get(i).getValue().split("\\.")[0];

            Tuple tupleResult = iFieldModifier.needModify(formId, stdKeyId);
            // A change is made only when item1 is Boolean true and item2 is a Boolean. Any other
            // result leaves that key field alone.
            if (tupleResult != null && tupleResult.item1 != null && tupleResult.item1 instanceof Boolean) {
                if ((Boolean) tupleResult.item1 && tupleResult.item2 != null && tupleResult.item2 instanceof Boolean) {
                    boolean needRecord = (Boolean) tupleResult.item2;
                    model = nameFieldList.get(i);
                    if (needRecord) {
                        // When item2 is true, a "*" is put in front of the header name. When it is
                        // false, the first "*" is removed. The name field model of the template is
                        // changed in place.
                        model.setValue(new StringBuilder("*").append(model.getValue()).toString());
                    } else {
                        model.setValue(model.getValue().replaceFirst("\\*", ""));
                    }
                    modifierKeyFieldList.add(model);
                }
            }
        }
        return modifierKeyFieldList;
    }


}
