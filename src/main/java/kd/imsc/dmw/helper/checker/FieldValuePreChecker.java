/*
 * Validates the first-row headers of every sheet in an uploaded workbook before import. For each
 * sheet it rejects an empty name or one containing '.' or ','. It then rejects headers that are
 * empty or contain those characters, and otherwise records repeated header names. Problems from
 * all sheets are joined into one CRLF-separated message and thrown together as a DmwImptException
 * with code 500, so every faulty sheet is reported at once.
 */
package kd.imsc.dmw.helper.checker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * 列名值重复或为空前置检查器
 *
 */
public class FieldValuePreChecker implements IDataChecker<Map<String, List<ExcelFieldInfoModel>>> {

    private static final Log logger = LogFactory.getLog(FieldValuePreChecker.class);

    @Override
    public void dataCheck(Map<String, List<ExcelFieldInfoModel>> listMap) throws DmwImptException {
        logger.info("列名值重复或为空前置检查器开始检查");
        // An absent or empty sheet map is a hard error rather than an empty pass.
        if (listMap == null || listMap.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("文件传入异常，页签为空或者异常。",
                    "FieldValuePreChecker_11", "imsc-dmw-platform"), 500);
        }

        StringBuilder msgBuilder = new StringBuilder();
        Set<Map.Entry<String, List<ExcelFieldInfoModel>>> entries = listMap.entrySet();
        // valueList is shared across sheets but cleared before each one, so duplicates are
        // detected only within a sheet, never across sheets.
        List<String> valueList = new ArrayList<>(16);
        StringBuilder sameFieldBuilder = new StringBuilder();
        for (Map.Entry<String, List<ExcelFieldInfoModel>> entry : entries) {
            String key = entry.getKey();
            // 检测sheet页签是否异常，目前暂不支持关键字【.】和【,】导入
            if (StringUtils.isEmpty(key)) {
                msgBuilder.append(String.format(ResManager.loadKDString("导入文件格式不正确，页签名不能为空。",
                        "FieldValuePreChecker_12", "imsc-dmw-platform"), key)).append("\r\n");
            } else if (key.contains(".")) {
                msgBuilder.append(String.format(ResManager.loadKDString("导入文件格式不正确，页签名[%1$s]中的特殊字符【.】不允许导入。",
                        "FieldValuePreChecker_13", "imsc-dmw-platform"), key)).append("\r\n");
            } else if (key.contains(",")) {
                msgBuilder.append(String.format(ResManager.loadKDString("导入文件格式不正确，页签名[%1$s]中的特殊字符【,】不允许导入。",
                        "FieldValuePreChecker_14", "imsc-dmw-platform"), key)).append("\r\n");
            } else {
                // 检测sheet每一列首行字段是否异常，目前暂不支持关键字【.】和【,】导入
                List<ExcelFieldInfoModel> values = entry.getValue();
                // This check comes before the '.' and ',' tests, so a sheet with both an empty and
                // a dotted header reports only the empty one.
                if (values.stream().anyMatch(v -> StringUtils.isEmpty(v.getValue()))) {
                    msgBuilder.append(String.format(ResManager.loadKDString("导入文件格式不正确，请在页签【%s】第一行维护字段名称。",
                            "FieldValuePreChecker_15", "imsc-dmw-platform"), key)).append("\r\n");
                } else if (values.stream().anyMatch(v -> v.getValue().contains("."))) {
                    msgBuilder.append(String.format(ResManager.loadKDString("导入文件格式不正确，页签【%s】第一行的特殊字符【.】不允许导入。",
                            "FieldValuePreChecker_16", "imsc-dmw-platform"), key)).append("\r\n");
                } else if (values.stream().anyMatch(v -> v.getValue().contains(","))) {
                    msgBuilder.append(String.format(ResManager.loadKDString("导入文件格式不正确，页签【%s】第一行的特殊字符【,】不允许导入。",
                            "FieldValuePreChecker_17", "imsc-dmw-platform"), key)).append("\r\n");
                } else {
                    // 检测字段值是否重复,重复字段列名找出。
                    valueList.clear();
                    for (ExcelFieldInfoModel model : values) {
                        String value = model.getValue();
                        // Each repeat after the first occurrence adds an entry; for example,
                        // headers A, B, A, A add two entries for A on that sheet.
                        if (valueList.contains(value)) {
                            sameFieldBuilder.append(ResManager.loadKDString("页签【%1$s】%2$s字段",
                                    "FieldValuePreChecker_18", "imsc-dmw-platform", key, value))
                                    .append("，");
                        } else {
                            valueList.add(value);
                        }
                    }
                }
            }
        }

        String sameFieldStr = sameFieldBuilder.toString();
        if (StringUtils.isNotEmpty(sameFieldStr)) {
            // Every duplicate entry ends with '，', so cutting at its last index removes only the
            // trailing separator before the list is wrapped in the summary sentence.
            String subSameFieldStr = sameFieldStr.substring(0,sameFieldStr.lastIndexOf("，"));
            msgBuilder.append(ResManager.loadKDString("存在同页签下名称相同的字段",
                    "FieldValuePreChecker_19", "imsc-dmw-platform")).append("（")
                    .append(subSameFieldStr).append("），")
                    .append(ResManager.loadKDString("将无法进行字段映射和取值，请调整后再上传文件。",
                            "FieldValuePreChecker_20", "imsc-dmw-platform")).append("\r\n");
        }

        String msg = msgBuilder.toString();
        // Nothing is thrown when no sheet produced a message, so a clean workbook passes without
        // any output beyond the start log.
        if (StringUtils.isNotEmpty(msg)) {
            logger.info("Check Data msg {}", msg);
            throw new DmwImptException(msg, 500);
        }

    }
}
