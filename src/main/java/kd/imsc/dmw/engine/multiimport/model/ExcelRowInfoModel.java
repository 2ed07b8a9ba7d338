/*
 * Holds one Excel row as a map from column index to text, together with the field mappings used to
 * read it, and turns a mapping into a field value. For plain mappings, getFieldValue returns the
 * raw cell. For formula mappings, it gathers operand cells from this row or from the last row of a
 * related sheet, converts numeric text in parseValue, loads the needed functions in
 * createUdFunctions and evaluates the formula with FormulaEngine. Instances come from getInstance,
 * which shallow-copies a static prototype.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * excel行数据模型
 *
 */
public class ExcelRowInfoModel implements Serializable, Cloneable{
    /**
     * <code>serialVersionUID</code>
     */
    private static final long serialVersionUID = 1894431991802138724L;

    private static final Log logger = LogFactory.getLog(ExcelRowInfoModel.class);

    /**
     * excel映射信息列表
     */
    private List<ExcelFieldMappingInfoModel> excelFieldInfoModelList;

    /**
     * excel某一行数据的map，key为列号，value为列号对应的单元格的数据
     */
    private Map<Integer, String> rowDataMap = new HashMap<>(16);

    /**
     * The shallow clone shares this prototype's rowDataMap reference, so a copy has its own map
     * only after setExcelFieldInfoModelList assigns one.
     */
    private static ExcelRowInfoModel mappingModel = new ExcelRowInfoModel();

    public static ExcelRowInfoModel getInstance(){
        try{
            return (ExcelRowInfoModel) ExcelRowInfoModel.mappingModel.clone();
        }catch(CloneNotSupportedException e){
            logger.error(e);
            return new ExcelRowInfoModel();
        }
    }

    public List<ExcelFieldMappingInfoModel> getExcelFieldInfoModelList() {
        return excelFieldInfoModelList;
    }

    /**
     * Both arguments are stored by reference, so later changes to the caller's map or list show
     * through here.
     */
    public void setExcelFieldInfoModelList(List<ExcelFieldMappingInfoModel> excelFieldInfoModelList, Map<Integer, String> rowDataMap) {
        this.rowDataMap = rowDataMap;
        this.excelFieldInfoModelList = excelFieldInfoModelList;
    }

    public Map<Integer, String> getRowDataMap() {
        return rowDataMap;
    }

    /**
     * 根据字段映射信息得到字段值
     * @param fieldMapInfo 字段映射信息
     * @param relSheetMap 表达式所存在的其他sheet相关字段信息，可能为空
     * @return 字段值
     */
    public String getFieldValue(ExcelFieldMappingInfoModel fieldMapInfo, Map<String, List<ExcelRowInfoModel>> relSheetMap) {
        String expression = fieldMapInfo.getExpression();
        if (StringUtil.isNotEmpty(expression)) {
            // key为公式中字段映射Key，value为转换后的字段值，用于后面公式的计算
            BOSExpression bosExpression = new BOSExpression(expression);
            Map<String, Object> ctx = new HashMap<>(10);
            Map<String, List<ExcelFieldMappingInfoModel>> expressionFieldMap = fieldMapInfo.getExpressionFieldMap();
            // Runs only for a non-empty expression and requires expressionFieldMap to be set then;
            // a null map throws NullPointerException here.
            for (Map.Entry<String, List<ExcelFieldMappingInfoModel>> mapEntry : expressionFieldMap.entrySet()) {
                List<ExcelFieldMappingInfoModel> expressionFieldList = mapEntry.getValue();
                for (final ExcelFieldMappingInfoModel expressionMapInfo : expressionFieldList) {
                    // 判断表达式中的字段，是否是本sheet页，
                    Map<Integer, String> relRowDataMap = rowDataMap;
                    // A related sheet matches when its key, cut at the first dot, equals the
                    // operand group key, e.g. "sheet2.entry" matches "sheet2"; without a match,
                    // the current row is used.
                    if (!CommonUtils.isNull(relSheetMap)) {
                        for (Map.Entry<String, List<ExcelRowInfoModel>> relSheetMapEntry : relSheetMap.entrySet()) {
                            if (mapEntry.getKey().equals(relSheetMapEntry.getKey().split("\\.")[0])) {
                                // 若存在多行，则取最后一行
                                List<ExcelRowInfoModel> rowList = relSheetMapEntry.getValue();
                                // With rows r1 to r3, the operand comes from r3; an empty list
                                // throws IndexOutOfBoundsException.
                                relRowDataMap = rowList.get(rowList.size() - 1).getRowDataMap();
                                break;
                            }
                        }
                    }
                    // 找出表达式字段对应excel字段
                    for (Map.Entry<Integer, String> entry : relRowDataMap.entrySet()) {
                        if (expressionMapInfo.getCustomColumnIndex() == entry.getKey()) {
                            // Context values are keyed by custom field key, so two operands with
                            // the same key overwrite each other and the later one wins.
                            ctx.put(expressionMapInfo.getCustomFieldKey(), parseValue(expression, expressionMapInfo.getCustomFieldKey(), entry.getValue()));
                            break;
                        }
                    }
                }
            }
            // 补充自定义函数
            BOSUDFunction[] functions = createUdFunctions(bosExpression.getFuncs());
            try {
                // A null formula result becomes the string "null" through String.valueOf.
                return String.valueOf((Object) FormulaEngine.execExcelFormula(bosExpression.getExpr(), ctx, functions));
            } catch (Exception e) {
                // Any evaluation failure is logged and rethrown as KDBizException naming the
                // standard field key and name; when the exception has no message, the exception
                // itself is formatted in.
                String errMsg = String.format(ResManager.loadKDString("字段取值错误，请检查对应导入方案字段映射中【%1$s(%2$s)】字段配置的计算公式，错误信息：%3$s。", "ExcelRowInfoModel_0", "imsc-dmw-platform"),
                        fieldMapInfo.getStdFieldKey(), fieldMapInfo.getStdFieldName(), e.getMessage() == null ? e : e.getMessage());
                logger.error(errMsg, e);
                throw new KDBizException(e, new ErrorCode("ExcelRowInfoModel.getFieldValue", errMsg));
            }
        } else {
            // 找出列对应的excel字段
            for (Map.Entry<Integer, String> entry : rowDataMap.entrySet()) {
                if (fieldMapInfo.getCustomColumnIndex() == entry.getKey()) {
                    return entry.getValue();
                }
            }
        }
        // Only reached from the plain branch, since the formula branch always returns or throws.
        return "";
    }

    /**
     * 适用于excel保存数字格式为文本的有数字又有英文字符的情况  转换使用自定义函数作为区分,默认标准函数能进行转换的作为数字处理  而其他函数都不转换做文本处理
     * 解析excel文件的时候，全部数据强制转为字符串类型，造成文本计算出错
     * 如果字符串是数字，则需要给exec函数传数字类型
     */
    private Object parseValue(String expression, String fieldKey, String value) {
        // Null and empty text are returned unchanged.
        if (StringUtil.isEmpty(value)) {
            return value;
        }
        String newValue = value.trim();
        String errorInfo = "expression:" + expression + "field:" + fieldKey + "fieldvalue:" + value;
        // 以0开头的保持原字符串不变
        if (newValue.indexOf(48) == 0) {
            return value;
        }
        // integerType
        try {
            // Parsing is tried in widening order: " 42 " becomes Integer 42, "3000000000"
            // overflows int and becomes Long, "1.5" becomes BigDecimal 1.5, and "12ab" fails all
            // three and is returned untrimmed. Each failed parse logs one error line.
            return Integer.valueOf(newValue);
        } catch (NumberFormatException e) {
            logger.error(errorInfo);
        }

        // longType
        try {
            return Long.valueOf(newValue);
        } catch (NumberFormatException e1) {
            logger.error(errorInfo);
        }

        // decimalType
        try {
            return new BigDecimal(newValue);
        } catch (NumberFormatException e2) {
            logger.error(errorInfo);
        }

        // stringType
        return value;
    }

    /**
     * 构建自定义excel函数列表
     * 当表达式中存在自定义函数时，走到此处
     *
     * @param funcs 表达式中的函数名
     * @return UDF信息Model列表
     */
    private BOSUDFunction[] createUdFunctions(final Set<String> funcs) {
        // Starts from the common function set, adds the business-cloud groups and types from
        // ConvertFuncLoader, then builds the lookup. Names the library does not know are skipped
        // without error, and an empty name set gives an empty array.
        BOSExpressionContext expContext = new BOSExpressionContext(null);
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
        functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
        functionTypes.getFunctionTypes().addAll(cloudFunc.getFunctionTypes());
        FunctionManage funcLib = FunctionManage.get(functionTypes);
        List<BOSUDFunction> instances = new ArrayList<>(16);
        for (String funcName : funcs) {
            if (funcLib.getFuncMap().containsKey(funcName)) {
                BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
                instances.add(instance);
            }
        }
        return instances.toArray(new BOSUDFunction[0]);
    }
}
