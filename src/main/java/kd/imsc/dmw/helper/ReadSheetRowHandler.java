/*
 * Collects the rows of a multi-sheet Excel import into one AllEntityDataInfoModel, acting as a
 * SheetHandler whose handleRow receives each parsed row. For every row it tries each sheet
 * mapping, looks up a form id and field list by the trimmed sheet name, and skips header row 0.
 * Rows of a mapping's main sheet are appended to that form's main row list. Rows of any other
 * sheet are filed under the value of a relation column. getAllEntityDataInfo returns the same
 * model the handler keeps filling.
 */
package kd.imsc.dmw.helper;

import java.util.List;
import java.util.Map;

import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.multiimport.model.AllEntityDataInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldMappingInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelRowInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelSheetMappingModel;
import kd.imsc.dmw.engine.multiimport.model.SheetDataInfoModel;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 多方模版Excel读取
 */
public class ReadSheetRowHandler extends SheetHandler {
    private static final Log logger = LogFactory.getLog(ReadSheetRowHandler.class);

    /**
     * Every mapping in this list is tried against every row, so a sheet covered by several
     * mappings is stored once for each of them.
     */
    private List<ExcelSheetMappingModel> sheetMappingList;
    /**
     * 所有表单的数据
     */
    private AllEntityDataInfoModel allEntityDataInfo;
    /**
     * 打印日志的
     */
    private int count = 0;
    /**
     * 打印日志的
     */
    private long time = System.currentTimeMillis();

    public ReadSheetRowHandler(List<ExcelSheetMappingModel> sheetMappingList) {
        super.setInterrupt(false);
        this.sheetMappingList = sheetMappingList;
        this.allEntityDataInfo = new AllEntityDataInfoModel();
    }

    @Override
    public void handleRow(ParsedRow row) {
        // Both map lookups below use the trimmed name, so their keys must be stored without
        // surrounding spaces.
        String sheetName = row.getSheetName().trim();
        for (ExcelSheetMappingModel excelSheetMappingModel : sheetMappingList) {
            String formId = excelSheetMappingModel.getFormIdMap().get(sheetName);
            // The field list decides below whether this mapping handles the row at all.
            List<ExcelFieldMappingInfoModel> fieldList = excelSheetMappingModel.getCustomFieldMap().get(sheetName);
            int rowIndex = row.getRowNum();
            //对表头不处理
            if(rowIndex == 0){
                // The header check sits inside the mapping loop, so row 0 is skipped for every
                // mapping and is never stored or counted.
                continue;
            }
            if (!CommonUtils.isNull(fieldList)) {
                // Overwritten by each field whose cell qualifies, so the last such field in
                // fieldList sets the key for a non-main row; it stays empty when none qualifies.
                String relValue = "";//关系字段的值
                //每行数据处理
                for ( ExcelFieldMappingInfoModel fieldMapInfo : fieldList) {
                    // A field counts as the relation field only on sheets in the relation list,
                    // and only when the second dot-separated part of its custom key equals the
                    // sheet relation field; the key must therefore contain a dot, or indexing the
                    // split result throws.
                    boolean isRelField = false;
                    //如果是关系映射的字段
                    if (excelSheetMappingModel.getRelSheetNameList().contains(sheetName)) {
                        //判断是否是关系字段
                        if (fieldMapInfo.getCustomFieldKey().split("\\.")[1].equals(excelSheetMappingModel.getSheetRelField())) {
                            isRelField = true;
                        }
                    }

                    // Cell map keys are unique, so at most one cell matches the field's custom
                    // column.
                    for (Map.Entry<Integer, String> cell : row.getData().entrySet()) {
                        //判断是否包含该列索引
                        if(fieldMapInfo.getCustomColumnIndex() == cell.getKey()){  // 如果标准字段主键为空 则记录关系字段（防止 主字段也获取了对应的关系字段）
                            String cellValue = cell.getValue();
                            //值为空、是关系字段或标准字段主键为空时，记录为关系字段的值
                            if(StringUtil.isEmpty(cellValue) || isRelField
                                    || StringUtil.isEmpty(fieldMapInfo.getStdFieldKey()) ){
                                relValue = cell.getValue();
                                break;
                            };
                        }
                    }
                }

                //按表单汇总行数据
                if (!fieldList.isEmpty()) {
                    allEntityDataInfo.setSheetDataInfoModel(formId);
                    SheetDataInfoModel sheetModel = allEntityDataInfo.getSheetDataInfoModelByFormId(formId);
                    // Pairs the mapped fields with this row's raw cell map, giving one row model
                    // per mapping that accepts the row.
                    ExcelRowInfoModel infoModel = ExcelRowInfoModel.getInstance();
                    //每行数据和字段映射
                    infoModel.setExcelFieldInfoModelList(fieldList, row.getData());

                    //如果单是主表的
                    if (sheetName.equals(excelSheetMappingModel.getMainSheetName())) {
                        sheetModel.addMainSheetDataRowList(infoModel);
                    } else {
                        // Non-main rows are grouped by relation value and sheet name; for example,
                        // a detail row whose relation cell holds A01 is filed under A01 for its
                        // sheet.
                        sheetModel.addRelSheetRowFieldMap(relValue, sheetName, infoModel);
                    }
                }
                // Grows once per row and accepting mapping; at every 100000th it logs the
                // milliseconds since the previous log and resets time.
                ++count;
                if (count % 100000 == 0) {
                    logger.info("sheetName:" + sheetName + "totalcount:" + count + " handleRow end:" + (System.currentTimeMillis() - time));
                    time = System.currentTimeMillis();
                }
            }
        }

    }

    /**
     * 返回所有数据
     */
    public AllEntityDataInfoModel getAllEntityDataInfo() {
        // Returns the live model the handler keeps adding to, not a copy.
        return allEntityDataInfo;
    }
}
