/*
 * Rejects a scheme whose required target fields are not fully mapped. A required row fails if it
 * chose a source field but has no sheet column, or chose a formula but has no formula description.
 */
package kd.imsc.dmw.helper.checker;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.enums.SelectValueEnum;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * 必填字段完成性检测
 *
 */
public class FieldMustMidChecker implements IDataChecker<DynamicObject> {

    private static final Log logger = LogFactory.getLog(FieldMustMidChecker.class);

    @Override
    public void dataCheck(DynamicObject dynamicObject) throws DmwImptException {
        logger.info("列名值重复或为空前置检查器开始检查");
        // A null scheme object and an empty mapping list both fail with code 500 before any row is
        // inspected.
        if (dynamicObject == null) {
            throw new DmwImptException(ResManager.loadKDString("数据传入异常！",
                    "FieldMustMidChecker_0", "imsc-dmw-platform"), 500);
        }

        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (collection == null || collection.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("映射数据为空！",
                    "FieldMustMidChecker_1", "imsc-dmw-platform"), 500);
        }

        int needCount = 0;
        for (DynamicObject dyObj: collection){
            String need = dyObj.getString("stdfieldrequired");
            // Only the string "1" counts as required, and rows with any other choice value are
            // never counted, whatever their sheetfield or formuladesc.
            if ("1".equals(need) &&
                    ((SelectValueEnum.SOURCEFIELD.getValue().equals(dyObj.getString("selectvalue")) &&
                            StringUtils.isEmpty(dyObj.getString("sheetfield")))
                            || (SelectValueEnum.FORMULA.getValue().equals(dyObj.getString("selectvalue")) &&
                            StringUtils.isEmpty(dyObj.getString("formuladesc"))))) {
                needCount++;
            }
        }
        // The count acts only as a flag: one unmapped required field or many produce the same
        // single message.
        if (needCount > 0) {
            throw new DmwImptException(ResManager.loadKDString("存在必录字段未完成字段映射。",
                    "FieldMustMidChecker_2", "imsc-dmw-platform"), 500);
        }
    }
}
