/*
 * Supplies the settings AbstractOrgIscScheCheckPlugin reads for the HR-organization integration
 * scheme check. These are a scheme id, a query that also selects FISHRORGUNIT, and the EAS and 星瀚
 * role-type column names, given in lower case. It also supplies the message shown when the
 * scheme's Longnumber filter differs from the root long number.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: HR组织集成方案（HR组织(EAS_苍穹)）
 */
public class HrIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {

    @Override
    protected void setBaseData() {
        iscSchemeId = 706285287818395648L;
        sql = "select FID,fnumber,fname_l2,FISHRORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        roleTypeEas = "fishrorgunit";
        roleTypeXh = "fishr";
        String name = ResManager.loadKDString("HR组织", "AbstractOrgIscScheCheckPlugin_9", "imsc-dmw-platform");
        // The localized "HR组织" label fills the %s of the shared message key
        // AbstractOrgIscScheCheckPlugin_3.
        roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在", "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // The first argument fills %1$s and the second fills %2$s, so callers must pass the filter
        // value before the number.
        return String.format(ResManager.loadKDString("HR组织集成方案(预置_HR组织(EAS_苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)", "HrIscScheCheckPlugin_0", "imsc-dmw-platform"), filterValue, number);
    }
}
