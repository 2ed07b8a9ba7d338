/*
 * Validates the import settings form before an import continues, and throws DmwImptException with
 * code 500 at the first rule that fails. When more than one sheet is chosen, the sheet-link key
 * field must be filled. When the import way is anything other than "new", the replacement-rule key
 * field must be filled.
 */
package kd.imsc.dmw.helper.checker;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.errorcode.DmwImptException;

public class ImportFieldMidChecker implements IDataChecker<DynamicObject> {

    private static final Log logger = LogFactory.getLog(ImportFieldMidChecker.class);

    @Override
    public void dataCheck(DynamicObject dynamicObject) throws DmwImptException {
        logger.info("导入方式中置检查器开始检查");
        if (dynamicObject == null) {
            throw new DmwImptException(ResManager.loadKDString("数据传入异常！", "ImportFieldMidChecker_0",
                "imsc-dmw-platform", new Object[] {}), 500);
        }

        String appointSheet = dynamicObject.getString("mul_template_sheet_combo");
        String sheetRele = dynamicObject.getString("sheet_rele_combo");
        if (!StringUtils.isEmpty(appointSheet) && StringUtils.isEmpty(sheetRele)) {
            // The stored sheet list can start with a comma, so one leading comma is removed before
            // splitting. For example, ",A,B" becomes "A,B", which splits into 2 sheets and throws,
            // while ",A" splits into 1 sheet and passes.
            if (appointSheet.startsWith(",")) {
                appointSheet = appointSheet.replaceFirst(",", "");
            }
            String[] sheets = appointSheet.split(",");
            if (sheets.length > 1) {
                throw new DmwImptException(
                    ResManager.loadKDString("指定多页签时，【多Sheet页关联识别的唯一值】必录。", "ImportFieldMidChecker_1",
                        "imsc-dmw-platform", new Object[] {}),
                    500);
            }
        }

        String importWay = dynamicObject.getString("std_import_way");
        String importRele = dynamicObject.getString("std_import_rele");
        // Any import way other than exactly "new" needs a replacement key, and that includes a
        // null value.
        if (!"new".equals(importWay) && StringUtils.isEmpty(importRele)) {
            throw new DmwImptException(ResManager.loadKDString("导入方式包含更新已有数据时，【数据替换规则的唯一值】必录。",
                "ImportFieldMidChecker_2", "imsc-dmw-platform", new Object[] {}),
                500);
        }
    }

}
