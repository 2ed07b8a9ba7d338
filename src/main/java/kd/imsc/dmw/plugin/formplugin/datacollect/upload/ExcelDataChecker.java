/*
 * Validates an uploaded import template by reading its rows once and recording what later steps
 * need. Rows of the sheet named sensitive_fields_sheet feed the set of sensitive field keys. Every
 * other row is checked by its row number: row 0 must name the bill entity, row 1 carries option
 * flags, row 2 is the header, and in the new format row 3 holds field names. Results go to the
 * condition flags, the field maps and the view's page cache, and the check ends by throwing at the
 * first non-empty data row. validSensitiveFields works on what doCheck collected, so it is only
 * meaningful after doCheck.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.upload;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;

/**
 * Excel校验器
 */
public class ExcelDataChecker {
    private static final String OPTION_OVERRIDE_ENTRY = "OverrideEntry";
    private static final String OPTION_SET_NULL = "SetNULL";
    private static final String OPTION_SPLIT_SUB_ENTRIES = "SplitSubEntries";
    private final InputStream excelFileStream;
    private final IFormView view;
    /**
     * Flags behind the four getters. Index 0 is set when column 0 of the entity row is empty, so
     * later rows are read one column to the right. Index 1 starts true and is recomputed from the
     * header row. Index 2 is set on the first non-empty data row, and index 3 once the entity row
     * matches.
     */
    private boolean[] condition = {false, true, false/* hasErrorColumn,isNewFormat,hasData*/, false/*是否是正确的实体*/};
    /**
     * Marks which of the entity row, option row, header row and data region were reached; all four
     * must be true for the data-row throw to carry the NEXT_SHEET code.
     */
    private boolean[] reallyVerified = {false, false, false, false};

    // 记录实体KEY的列
    Map<Integer, String> entityRow = new HashMap<>(8);
    //记录字段KEY的列
    private Map<Integer, String> allFieldNumber = new HashMap<>(16);
    //字段NAME的列
    private Map<Integer, String> allFieldName = new HashMap<>(16);
    //所有导入模板中包含的敏感字段
    Set<String> sensitiveFields = new HashSet<>(16);

    public Set<String> getSensitiveFields() {
        return sensitiveFields;
    }

    public ExcelDataChecker(IFormView view, InputStream excelFileStream) {
        this.view = view;
        this.excelFileStream = excelFileStream;
    }

    public Map<Integer, String> getAllFieldNumber() {
        return allFieldNumber;
    }

    public Map<Integer, String> getAllFieldName() {
        return allFieldName;
    }

    public static String getExcelFormatErrorTips() {
        return ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。" + " " + "请检查数据模板："
                + "1、数据模板与单据实体是否匹配；2、数据模板是否在第一个工作表。", "ExcelDataChecker_0", "imsc-dmw-platform");
    }

    public boolean hasErrorColumn() {
        return condition[0];
    }

    public boolean isNewFormat() {
        return condition[1];
    }

    public boolean hasDataRow() {
        return condition[2];
    }

    public boolean isRightEntity() {
        return condition[3];
    }

    public void doCheck() throws Exception {
        // A non-empty data row makes handleDataRow throw: with error code NEXT_SHEET when every
        // stage was reached, otherwise a format error, so success is signalled by an exception.
        new ExcelReader().read(excelFileStream, new SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
                if (StringUtils.equals(row.getSheetName(), "sensitive_fields_sheet")) {
                    handleSensitiveFieldsRow(row);
                } else {
                    handleDataRow(row);
                }
            }
        }, true);
    }

    /**
     * Only column 0 is read; empty rows and blank cells are skipped, and duplicates collapse in
     * the set.
     */
    private void handleSensitiveFieldsRow(SheetHandler.ParsedRow currentRow){
        Map<Integer, String> data = currentRow.getData();
        if (data.isEmpty()) {
            return;
        }
        // 仅获取字段
        String field = data.get(0);
        if (StringUtils.isNotBlank(field)) {
            sensitiveFields.add(field);
        }
    }

    private void handleDataRow(SheetHandler.ParsedRow row) {
        // The entity cell has the form "text # key", and the part after " # " must equal, ignoring
        // case, the bill form id, or for a query entity its main entity's name; e.g. "Order #
        // demo_bill" passes for billFormId demo_bill.
        if (row.getRowNum() == 0) {
            // 校验第一行的实体：第一列为空时取第二列，与当前单据实体不符时抛出异常
            reallyVerified[0] = true;
            String billFormId = (String) view.getFormShowParameter().getCustomParam("BillFormId");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
            //如果单据是QueryEntityType类型的，则与其主实体名称比较，不同直接抛出
            if (entityType instanceof QueryEntityType) {
                QueryEntityType queryEntityType = (QueryEntityType) entityType;
                String entityName = row.get(0);
                if (StringUtils.isEmpty(entityName)) {
                    // An empty first cell means the template is shifted one column right; the flag
                    // makes rows 1 and 2 read column 1 as well.
                    condition[0] = true;
                    entityName = row.get(1);
                }
                if (entityName == null || entityName.split(" # ").length < 2
                        || !entityName.split(" # ")[1].equalsIgnoreCase(queryEntityType.getMainEntityType().getName())) {
                    throw new KDBizException(getExcelFormatErrorTips());
                }
            } else {
                String entityName = row.get(0);
                if (StringUtils.isEmpty(entityName)) {
                    entityName = row.get(1);
                    condition[0] = true;
                }
                //如果实体为空，或者解析出的实体和传输的实体不对应时，弹出【数据模板格式错误】
                if (entityName == null) {
                    throw new KDBizException(getExcelFormatErrorTips());
                } else if (entityName.split(" # ").length < 2
                        || !entityName.split(" # ")[1].equalsIgnoreCase(billFormId)) {
                    throw new KDBizException(getExcelFormatErrorTips());
                }
            }
            // The smallest entity column is the main entity and each later one starts a
            // sub-entity's column range, which getHeadField and findEntryHasNoId rely on.
            entityRow.putAll(row.getData());
            condition[3] = true;
        } else if (row.getRowNum() == 1) {
            //读取第二行中的导入选项标记
            reallyVerified[1] = true;
            Map<Integer, String> commentRow = row.getData();
            // Options are substring matches on one cell, so a cell containing
            // "#OverrideEntry#SetNULL" stores "true" for those two and "false" for the others;
            // nothing is written when the cell is absent.
            String specialComment = commentRow.get(condition[0] ? 1 : 0);
            if (specialComment != null) {
                view.getPageCache().put("ForUpdateMultiLangFields",
                        String.valueOf(specialComment.contains("#" + "ForUpdateMultiLangFields")));
                //存分录覆盖策略
                view.getPageCache().put(OPTION_OVERRIDE_ENTRY, String.valueOf(specialComment.contains("#" + OPTION_OVERRIDE_ENTRY)));
                //存置空策略
                view.getPageCache().put(OPTION_SET_NULL, String.valueOf(specialComment.contains("#" + OPTION_SET_NULL)));
                //存拆分子单据策略
                view.getPageCache().put(OPTION_SPLIT_SUB_ENTRIES, String.valueOf(specialComment.contains("#" + OPTION_SPLIT_SUB_ENTRIES)));
            }
        } else if (row.getRowNum() == 2) {
            reallyVerified[2] = true;
            //校验表头
            if (row.isEmpty()) {
                throw new KDBizException(getExcelFormatErrorTips());
            }
            Map<Integer, String> nameRow = row.getData();
            //新模板从第四行开始，旧模板三行后面就行了
            String headKey = nameRow.get(condition[0] ? 1 : 0);
            if (headKey == null) {
                throw new KDBizException(getExcelFormatErrorTips());
            }
            // A header key without " # " marks the new format, where row 2 holds only field keys,
            // names come from row 3 and data starts after row 3; in the old format cells are "name
            // # key" and data starts after row 2.
            condition[1] = !headKey.contains(" # ");
            // getHeadField also fills allFieldNumber, and allFieldName in the old format, before
            // the main-entity keys are cached comma-joined.
            Set<String> fields = getHeadField(nameRow, entityRow, condition[1]);
            view.getPageCache().put("MainEntityFields", StringUtils.join(fields.toArray(), ","));
            //查询子单据中是否没有id，有的话提示哪个子单据
            view.getPageCache().put("EntryHasNoId", findEntryHasNoId(entityRow, nameRow));
        } else if (row.getRowNum() > (condition[1] ? 3 : 2)) {
            // 表头之后，校验是否有表体数据
            reallyVerified[3] = true;
            // Empty rows after the header are passed over.
            if (!row.isEmpty()) {
                condition[2] = true;
                //校验通过准备切换Sheet
                if (reallyVerified[0] && reallyVerified[1] && reallyVerified[2] && reallyVerified[3]) {
                    throw new KDBizException(new ErrorCode("NEXT_SHEET", ResManager.loadKDString("模板校验通过，已解析到数据。", "ExcelDataChecker_1", "imsc-dmw-platform")));
                }
                //如果第一行或第二行或第三行未校验 抛出模板格式错误
                throw new KDBizException(getExcelFormatErrorTips());
            }
        }
        //把第四行内容放到 allFieldName
        if (condition[1] && row.getRowNum() == 3) {
            // In the new format row 3 is the name row, which the data check above does not reach;
            // it replaces the whole map.
            allFieldName = row.getData();
        }
    }

    /**
     * Maps every header column to its field key in allFieldNumber and returns the keys before the
     * second entity column, the main entity's fields. With entity columns {0, 6, 10}, endIndex is
     * 6 and header columns 0-5 are returned; with fewer than two entity columns all are returned.
     * In the old format a cell that splits into exactly two parts keeps the key and stores the
     * name in allFieldName; other cells are used whole.
     */
    private Set<String> getHeadField(Map<Integer, String> nameRow, Map<Integer, String> entityRow, boolean isNewTemplate) {
        //只收集第二个实体列之前（主实体）的字段
        Integer endIndex = Integer.MAX_VALUE;
        if (entityRow != null && entityRow.size() >= 2) {
            Map<Integer, String> sortedMap = new TreeMap<>(entityRow);
            endIndex = new ArrayList<>(sortedMap.keySet()).get(1);
        }
        Set<String> fields = new HashSet<>(10);

        String number = null;
        String[] nameSplit = null;
        for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
            number = entry.getValue();
            if (!isNewTemplate) {
                nameSplit = number.split(" # ");
                if (nameSplit.length == 2) {
                    number = nameSplit[1];
                    allFieldName.put(entry.getKey(), nameSplit[0]);
                }
            }
            if (entry.getKey() < endIndex) {
                fields.add(number);
            }
            allFieldNumber.put(entry.getKey(), number);
        }

        return fields;
    }

    /**
     * 查询子单据中是否没有id，有的话提示哪个子单据
     */
    private String findEntryHasNoId(Map<Integer, String> entityRow, Map<Integer, String> nameRow) {
        // Returns the quoted texts of sub-entities whose column range has no header key ending in
        // "_id", joined by "、", or an empty string when each sub-entity has one.
        StringBuilder sb = new StringBuilder();
        List<Map.Entry<Integer, String>> list = new ArrayList<>(entityRow.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {
            @Override
            public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        Iterator<Map.Entry<Integer, String>> it = list.iterator();
        // The first sorted entity column is the main entity and is skipped.
        if (it.hasNext()) {
            it.next();
        }
        List<Integer> area = new ArrayList<>(list.size());
        while (it.hasNext()) {
            area.add(it.next().getKey());
        }
        Integer entryStart = null;
        Integer entryEnd = null;
        for (int i = 0; i < area.size(); i++) {
            entryStart = area.get(i);
            // Each sub-entity spans from its column to the next entity column, the last one to the
            // end; e.g. starts {4, 8} give ranges [4, 8) and [8, end).
            entryEnd = i >= area.size() - 1 ? null : area.get(i + 1);
            if (!existEntryId(nameRow, entryStart, entryEnd)) {
                if (sb.length() != 0) {
                    sb.append('、');
                }
                sb.append('“').append(entityRow.get(entryStart)).append('”');
            }
        }
        return sb.toString();
    }

    /**
     * Scans header cells in column order within [entryStart, entryEnd), skipping null cells; a
     * null entryEnd means no upper bound.
     */
    private boolean existEntryId(Map<Integer, String> nameRow, Integer entryStart, Integer entryEnd) {
        boolean existId = false;
        List<Map.Entry<Integer, String>> list = new ArrayList<>(nameRow.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {
            @Override
            public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        for (Map.Entry<Integer, String> entry : list) {
            if (entry.getKey() < entryStart) {
            continue;
        }
            if (entryEnd != null && entry.getKey() >= entryEnd) {
                break;
            }
            if (entry.getValue() == null) {
                continue;
            }
            if (entry.getValue().endsWith("_id")) {
            existId = true;
            break;
        }
        }
        return existId;
    }

    /**
     * 验证上传的Excel模板中是否存在敏感字段，如果存在敏感字段，则不能导入
     *
     * @param errorInfo 导入失败提示信息
     * @return 校验通过为true， 否则为false
     */
    public boolean validSensitiveFields(Map<String, String> errorInfo) {
        // With no sensitive fields collected the template passes, whatever the block setting.
        if (sensitiveFields == null || sensitiveFields.isEmpty()) {
            // 无敏感字段sheet或者空的敏感字段sheet
            return true;
        }
        // 1.1 阻断所有敏感字段
        if (isBlockAll()) {
            // Block-all rejects the template as soon as any sensitive field is listed, even if
            // none of them appears among the header columns.
            errorInfo.put("content", ResManager.loadKDString("按导入模板导出的文件中含有脱敏字段，不允许作为导入模板。", "ExcelDataChecker_2", "imsc-dmw-platform"));
            return false;
        }
        // 1.2 阻断部分敏感字段
        // 将上传的Excel模板中包含的敏感字段返回
        List<String> errorInfoFields = new ArrayList<>(16);
        // Otherwise only header columns whose key is listed are reported as "name(key)", with a
        // leading "*" dropped from the name; e.g. "*Amount" with key amount gives
        // "Amount(amount)".
        for (Map.Entry<Integer, String> fieldNumber : allFieldNumber.entrySet()) {
            String numberValue = fieldNumber.getValue();
            if (sensitiveFields.contains(numberValue)) {
                String fieldName = allFieldName.getOrDefault(fieldNumber.getKey(), "");
                if (fieldName.indexOf('*') == 0) {
                    fieldName = fieldName.substring(1);
                }
                errorInfoFields.add(fieldName + "(" + numberValue + ")");
            }
        }
        if (!errorInfoFields.isEmpty()) {
            errorInfo.put("title", ResManager.loadKDString("上传的导入模板中包含脱敏字段，如需继续导入，请删除这些字段。", "ExcelDataChecker_3", "imsc-dmw-platform"));
            errorInfo.put("content", String.format(ResManager.loadKDString("包含的脱敏字段：%s。", "ExcelDataChecker_4", "imsc-dmw-platform"),
                    StringUtils.join(errorInfoFields.toArray(),",")));
            return false;
        }
        return true;
    }

    /**
     * 判断是否阻断所有敏感字段值
     */
    private boolean isBlockAll() {
        // 将isBlockAll作为开关，默认阻断所有敏感字段取值
        String isBlockAll = System.getProperty("import_update_is_block_all", Boolean.toString(true));
        // Read on each call; unset gives the default "true", and any value other than "true",
        // ignoring case, turns blocking off.
        return Boolean.parseBoolean(isBlockAll);
    }
}
