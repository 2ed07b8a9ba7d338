/*
 * Checks that an uploaded Excel workbook has the same sheets and header columns as a scheme
 * template given as JSON. The stream in item1 is copied through ExcelReader with a
 * ReadSheetHeadRowHandler into a streaming workbook. That workbook is written to a per-request
 * temporary file, which is then reopened for reading. The reopened stream is parsed by
 * ImportExcelReadHelper into sheet names and per-sheet field lists, which are compared in order
 * with the template's. Any mismatch or read failure surfaces as a DmwImptException with code 1001.
 */
package kd.imsc.dmw.helper.checker;

import com.alibaba.fastjson.JSON;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.consts.AppConst;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.ExcelReader;
import kd.imsc.dmw.helper.ImportExcelReadHelper;
import kd.imsc.dmw.helper.ReadSheetHeadRowHandler;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 上传数据与方案模板一致性校验器
 *
 */
public class DataTemplatePostChecker implements IDataChecker<Tuple<InputStream, String>> {

    private final static Log logger = LogFactory.getLog(DataTemplatePostChecker.class);

    @Override
    public void dataCheck(Tuple<InputStream, String> tuple) throws DmwImptException {
        // The three guards map a null tuple, a null input stream and an empty template string to
        // separate localized messages, all with code 1001.
        if (tuple == null){
            throw new DmwImptException(ResManager.loadKDString("tuple参数为空",
                    "DataTemplatePostChecker_0", "imsc-dmw-platform"), 1001);
        }
        if (tuple.item1 == null){
            throw new DmwImptException(ResManager.loadKDString("任务上传的待数据Excel输入流异常",
                    "DataTemplatePostChecker_1", "imsc-dmw-platform"), 1001);
        }
        if (StringUtils.isEmpty(tuple.item2)){
            throw new DmwImptException(ResManager.loadKDString("方案模板数据异常",
                    "DataTemplatePostChecker_2", "imsc-dmw-platform"), 1001);
        }

        // 生成落地结果文件信息
        String appNumberPath =
                String.join("", AppConst.USER_HOME, File.separator,"KINGDEEDOWNLOAD", File.separator, "dmw");
        // Hashing the request trace id gives a hex directory name, so requests with different
        // trace ids write to separate folders.
        String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), StandardCharsets.UTF_8).toString();
        String templatePath = String.join(File.separator, appNumberPath, traceIdHash, "template");
        // 结果文件名称
        String filePath = templatePath + File.separator + "template.xlsx";

        // 创建临时存储文件路径
        File templateFile = new File(templatePath);

        if (!templateFile.exists()) {
            templateFile.mkdirs();
        }

        InputStream inStream = null;
        OutputStream oStream = null;
        try {
            // A row access window of 1 keeps only one row per sheet in memory before SXSSF flushes
            // it to disk, which bounds memory for large uploads.
            try (SXSSFWorkbook xssfWorkbook = new SXSSFWorkbook(1)) {
                ExcelReader excelReader = new ExcelReader();
                excelReader.read(tuple.item1, new ReadSheetHeadRowHandler(xssfWorkbook));
                oStream = new FileOutputStream(filePath);
                xssfWorkbook.write(oStream);
                // The input stream is opened only after the write succeeds, so a non-null inStream
                // below means the copy finished; oStream stays open until the finally block closes
                // it.
                inStream = new FileInputStream(filePath);
            }
        }catch (Exception e){
            // Any failure while reading, copying or reopening is reported as an empty or invalid
            // sheet error, with the cause attached.
            throw new DmwImptException(ResManager.loadKDString("文件传入异常，页签为空或者异常。",
                    "DataTemplatePostChecker_5", "imsc-dmw-platform"), e, 1001);
        }finally {
            try {
                //删除缓存目录
                if (templateFile.exists()) {
                    // Cleanup errors are only logged, so they do not replace an exception already
                    // in flight or block the comparison step.
                    FileUtils.deleteDirectory(templateFile);
                }
            }catch (Exception e){
                logger.error(e);
            }

            // output流关闭
            try {
                if (oStream != null) {
                    oStream.close();
                }
            }catch (Exception e){
                logger.error(e);
            }
        }

        // 入口获取到的数据和方案数据对比（页签和列顺序）
        try {
            if (inStream != null) {
                // item1 holds the uploaded sheet names, and item2 maps each sheet to its field
                // models, as used by the two comparisons below.
                Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> fieldList
                        = ImportExcelReadHelper.getAllSheetInfo(inStream, 0, false);

                // 方案模板信息
                ImportTemplateReadInfoModel infoModel = JSON.parseObject(tuple.item2, ImportTemplateReadInfoModel.class);
                List<String> sheetNameList = fieldList.item1;
                // Sheet names are checked before columns, so renamed sheets report the sheet error
                // even when their columns would also differ.
                boolean isSheetSameCheck = checkSheetName(infoModel.getSheetNameList(), sheetNameList);
                if (!isSheetSameCheck){
                    throw new DmwImptException(ResManager.loadKDString("上传文件页签名称与模板不一致，请更正后重新上传文件。",
                            "DataTemplatePostChecker_3", "imsc-dmw-platform"), 1001);
                }
                boolean isSimpleNameSame = checkSimpleSheetColumn(infoModel.getSheetTemplateMap(), fieldList.item2);
                if (!isSimpleNameSame){
                    throw new DmwImptException(ResManager.loadKDString("上传文件首行字段与模板不一致，请更正后重新上传文件。",
                            "DataTemplatePostChecker_4", "imsc-dmw-platform"), 1001);
                }
            }
        }finally {
            // input流关闭
            try {
                if (inStream != null) {
                    inStream.close();
                }
            }catch (Exception e){
                logger.error(e);
            }
        }
    }


    /**
     * 页签名称对比
     * @param srcSheetList 源页签
     * @param dataSheetList 传入页签
     * @return boolean 页签是否一致 true-一致，false-不一致
     */
    private boolean checkSheetName(List<String> srcSheetList, List<String> dataSheetList){
        // The comparison is order-sensitive and exact: ["A","B"] against ["B","A"] fails at index
        // 0, and lists of different lengths fail before any element is read.
        if (srcSheetList.size() != dataSheetList.size()){
            return false;
        }

        int size = srcSheetList.size();
        for (int i = 0; i < size; i++){
            if (!srcSheetList.get(i).equals(dataSheetList.get(i))){
                return false;
            }
        }
        return true;
    }


    /**
     * 页签简化名称对比
     * @param srcSheetList 源页签字段
     * @param dataSheetList 传入页签字段
     * @return boolean 页签字段是否一致 true-一致，false-不一致
     */
    private boolean checkSimpleSheetColumn(Map<String, List<ExcelFieldInfoModel>> srcSheetList,
                                           Map<String, List<ExcelFieldInfoModel>> dataSheetList){
        if (srcSheetList.size() != dataSheetList.size()){
            return false;
        }

        Set<Map.Entry<String, List<ExcelFieldInfoModel>>> entries = srcSheetList.entrySet();
        for (Map.Entry<String, List<ExcelFieldInfoModel>> entry : entries){
            String key = entry.getKey();
            List<ExcelFieldInfoModel> value = entry.getValue();
            // A template sheet missing from the upload falls back to an empty list, which fails
            // the size check unless the template sheet itself has no columns.
            List<ExcelFieldInfoModel> dataValues = dataSheetList.getOrDefault(key, new ArrayList<>());
            if (value.size() != dataValues.size()){
                return false;
            }

            for (int i = 0; i < value.size(); i++) {
                // Columns are compared position by position through their toString forms, so
                // equality depends on what ExcelFieldInfoModel.toString includes.
                if (!value.get(i).toString().equals(dataValues.get(i).toString())){
                    return false;
                }
            }
        }

        return true;
    }
}
