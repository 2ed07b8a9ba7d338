/*
 * Static helpers for reading import workbooks. getAllSheetInfo loads the whole workbook with
 * XSSFWorkbook and turns one chosen row of each sheet into ExcelFieldInfoModel entries.
 * batchReadRowContentByFile instead streams the chosen sheets through ExcelReader, using a
 * ReadSheetRowHandler built from the sheet mappings. The other helpers convert column indexes to
 * letters, intersect lists and pull cell values out of models. Failures become DmwImptException or
 * KDException with code 1001.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.multiimport.model.AllEntityDataInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelSheetMappingModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.CommonUtils;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportExcelReadHelper {
    private ImportExcelReadHelper() {
    }

    private static final Log logger = LogFactory.getLog(ImportExcelReadHelper.class);

    /**
     * 获取所有页签指定行的列数据
     *
     * @param inputStream
     * @param rowIndex
     * @return
     */
    public static Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> getAllSheetInfo(final InputStream inputStream, final int rowIndex, final boolean needHide) throws DmwImptException {
        if (inputStream == null) {
            throw new DmwImptException("inputStream is null", 1001);
        }
        try (final XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream)) {
            final int sheetNum = xssfWorkbook.getNumberOfSheets();
            final List<String> sheetNameList = new ArrayList<>(16);
            final Map<String, List<ExcelFieldInfoModel>> sheetInfoMap = new HashMap<>(16);
            for (int i = 0; i < sheetNum; i++) {
                final boolean sheetHidden = xssfWorkbook.isSheetHidden(i);
                //是否读取隐藏页签
                if (sheetHidden && !needHide) {
                    continue;
                }
                final XSSFSheet sheetAt = xssfWorkbook.getSheetAt(i);
                final int firstRowNum = sheetAt.getFirstRowNum();
                final int lastRowNum = sheetAt.getLastRowNum();
                final String sheetName = sheetAt.getSheetName().trim();
                // 行数据是否存在判断
                if (firstRowNum > rowIndex || lastRowNum < rowIndex) {
                    throw new DmwImptException(String.format(ResManager.loadKDString("文件传入异常，页签[%1$s]为空或者异常。",
                            "ImportExcelReadHelper_2", "imsc-dmw-platform", new Object[0]), sheetName), 1001);
                }
                //获取指定行
                final XSSFRow row = sheetAt.getRow(rowIndex);
                if (row == null) {
                    throw new DmwImptException(String.format(ResManager.loadKDString("文件传入异常，页签[%1$s]为空或者异常。",
                            "ImportExcelReadHelper_2", "imsc-dmw-platform", new Object[0]), sheetName), 1001);
                }
                final short firstCellNum = row.getFirstCellNum();
                // getLastCellNum is one past the last cell, so the loop bound is exclusive. A row
                // with no cells returns -1 for both, which gives an empty column list.
                final short lastCellNum = row.getLastCellNum();
                final List<ExcelFieldInfoModel> columns = new ArrayList<>(8);
                for (int j = firstCellNum; j < lastCellNum; j++) {
                    final XSSFCell cell = row.getCell(j);
                    // 单元格存在校验
                    if (cell == null) {
                        // The message gives a 1-based row and a letter column: rowIndex 0 and j =
                        // 2 report row 1, column C.
                        throw new DmwImptException(String.format(ResManager.loadKDString(
                                "模板存在异常，页签[%1$s]中第[%2$d]行第[%3$s]列数据为空或者异常。",
                                "ImportExcelReadHelper_1", "imsc-dmw-platform", new Object[0]),
                                sheetName, rowIndex+1, convertToLetterColumnName(j+1)), 1001);
                    }
                    final ExcelFieldInfoModel excelFieldInfoModel = new ExcelFieldInfoModel();
                    excelFieldInfoModel.setRow(rowIndex);
                    excelFieldInfoModel.setColumn(j);
                    excelFieldInfoModel.setColumnLetter(convertToLetterColumnName(j+1));
                    excelFieldInfoModel.setValue(cell.toString().trim());
                    excelFieldInfoModel.setSheetNumber("S" + (i + 1));
                    excelFieldInfoModel.setSheetName(sheetAt.getSheetName());
                    columns.add(excelFieldInfoModel);
                }
                sheetNameList.add(sheetName);
                // When two sheets trim to the same name, the list holds it twice but the map keeps
                // only the later sheet's columns.
                sheetInfoMap.put(sheetName, columns);
            }
            return Tuple.create(sheetNameList, sheetInfoMap);
        } catch (IOException e) {
            logger.error("ImportExcelReadHelper->getAllSheetInfo->IOException:", e);
            throw new DmwImptException("File IO Exception", e, 1001);
        } catch (NotOfficeXmlFileException e) {
            logger.error("ImportExcelReadHelper->getAllSheetInfo->NotOfficeXmlFileException:", e);
            throw new DmwImptException(ResManager.loadKDString("文件传入异常，页签为空或者异常。",
                    "ImportExcelReadHelper_0", "imsc-dmw-platform", new Object[0]), e, 1001);
        }
    }

    /**
     * 将 列index 修改成 列字母名
     *
     * @param columnNumber
     * @return
     */
    public static String convertToLetterColumnName(int columnNumber) {
        // 只支持230以内
        if (columnNumber <= 0 || columnNumber > 230) {
            return "";
        }
        final StringBuilder str = new StringBuilder();
        while (columnNumber > 0) {
            columnNumber--;
            str.append((char) (columnNumber % 26 + 65));
            columnNumber /= 26;
        }
        return str.reverse().toString();
    }

    /**
     * 批量读取excel数据
     *
     * @param file
     * @return
     */
    public static AllEntityDataInfoModel batchReadRowContentByFile(File file, List<ExcelSheetMappingModel> sheetMappingList) throws KDException {
        if (file == null || !file.exists() || CommonUtils.isNull(sheetMappingList)) {
            throw new KDException(new ErrorCode("", ""), new Object[]{"file or sheetName is null", 1001});
        } else {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                ExcelReader excelReader = new ExcelReader();
                ReadSheetRowHandler rowHandler = new ReadSheetRowHandler(sheetMappingList);
                List<String> sheetNameList = new ArrayList<>(16);
                for (final ExcelSheetMappingModel excelSheetMappingModel : sheetMappingList) {
                    sheetNameList.addAll(excelSheetMappingModel.getFormIdMap().keySet());
                }
                excelReader.read(fileInputStream, sheetNameList, rowHandler);
                return rowHandler.getAllEntityDataInfo();
            } catch (Exception e) {
                throw new KDException(new ErrorCode("", ""), new Object[]{ResManager.loadKDString("文件传入异常，页签为空或者异常。",
                        "ImportExcelReadHelper_0", "imsc-dmw-platform", new Object[0]), e, 1001});
            }
        }
    }

    /**
     * 获取两个list 的交集
     *
     * @param list1
     * @param list2
     * @param <T>
     * @return
     */
    public static <T> List<T> getSameElements(List<T> list1, List<T> list2) {
        if (list1 == null || list2 == null) {
            // 入参为 null ，列表返回0个元素
            return new ArrayList<>(0);
        } else {
            logger.info("list1 fields {}", JSON.toJSONString(list1));
            logger.info("list2 fields {}", JSON.toJSONString(list2));
            // Keeps list1's order and its duplicates. Each contains call scans list2, so the cost
            // grows with the product of the two sizes. Both lists are logged as JSON first.
            return list1.stream().filter(list2::contains).collect(Collectors.toList());
        }
    }

    /**
     * excel 字段 转换。
     * @param fieldInfos
     * @return
     */
    public static List<String> mapFields(List<ExcelFieldInfoModel> fieldInfos) {
        if (fieldInfos == null) {
            return new ArrayList<>(0);
        } else {
            // Returns each model's trimmed cell text, as set by getAllSheetInfo, in the same order
            // as the models.
            return fieldInfos.stream().map(ExcelFieldInfoModel::getValue).collect(Collectors.toList());
        }
    }

}
