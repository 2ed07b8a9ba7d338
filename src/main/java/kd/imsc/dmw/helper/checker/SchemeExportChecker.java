/*
 * Checks that a scheme may be exported, and throws DmwImptException with code 1001 at the first
 * check that fails. The checks run in this order: the scheme exists, its enable value is "1", and
 * the current request's user is its creator.
 */
package kd.imsc.dmw.helper.checker;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.errorcode.DmwImptException;

public class SchemeExportChecker implements IDataChecker<DynamicObject> {

    @Override
    public void dataCheck(DynamicObject schemeDyObj) throws DmwImptException {
        if (schemeDyObj == null) {
            throw new DmwImptException(
                ResManager.loadKDString("导出方案失败，未找到对应的方案。", "SchemeExportChecker_0",
                    "imsc-dmw-platform", new Object[] {}),
                1001);
        }
        String useStatus = schemeDyObj.getString("enable");
        // Any enable value other than exactly "1" is rejected, and that includes null.
        if (!"1".equals(useStatus)) {
            throw new DmwImptException(
                ResManager.loadKDString("导出方案失败，该方案为禁用状态不支持导出。", "SchemeExportChecker_1",
                    "imsc-dmw-platform", new Object[] {}),
                1001);
        }
        // 只能由创建人导出
        long userId = RequestContext.get().getCurrUserId();
        // The creator's primary key is cast to Long and unboxed, then compared as a primitive long
        // with the user id taken from the RequestContext.
        long creatorUserId = (Long)schemeDyObj.getDynamicObject("creator").getPkValue();
        if (userId != creatorUserId) {
            throw new DmwImptException(
                ResManager.loadKDString("导出方案失败，该方案不是由本人创建。", "SchemeExportChecker_2",
                    "imsc-dmw-platform", new Object[] {}),
                1001);
        }
    }

}
