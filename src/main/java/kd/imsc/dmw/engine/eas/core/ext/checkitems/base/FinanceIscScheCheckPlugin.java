/*
 * Supplies the settings AbstractOrgIscScheCheckPlugin reads for the financial-organization
 * integration scheme check: a scheme id, a query for one fixed organization row, and a message
 * built from the filter value and the expected long number.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 财务组织集成方案校验插件
 */
public class FinanceIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {

    @Override
    protected void setBaseData() {
        iscSchemeId = 925412581517178880L;
        sql = "select FID,fnumber,fname_l2 from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // All three role-type values are empty strings, and the query above selects no role-type
        // column.
        roleTypeEas = "";
        roleTypeXh = "";
        roleTypeErrMsg = "";
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        return String.format(ResManager.loadKDString("财务组织(核算组织)集成方案(预置财务组织（核算组织）（EAS-苍穹）)过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)", "FinanceIscScheCheckPlugin_0", "imsc-dmw-platform"), filterValue, number);
    }
}
