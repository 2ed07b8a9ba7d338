/*
 * Supplies the settings for the sales-organization integration scheme check. These are a scheme id
 * and a query that also reads FISSALEORGUNIT. They also include the EAS column fissaleorgunit
 * paired with the 星瀚 field fissale, and a role-missing message. getErrorMessage reports a
 * Longnumber filter left different from the root long number.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 销售组织集成方案
 */
public class SaleOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {
    @Override
    protected void setBaseData() {
        iscSchemeId = 704051065670244352L;
        sql = "select FID,fnumber,fname_l2,FISSALEORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        roleTypeEas = "fissaleorgunit";
        roleTypeXh = "fissale";
        // The "销售组织" label is substituted into the %s of the shared
        // AbstractOrgIscScheCheckPlugin_3 message.
        String name = ResManager.loadKDString("销售组织", "AbstractOrgIscScheCheckPlugin_13", "imsc-dmw-platform");
        roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在", "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);

    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // Positional placeholders take the filter value first and the expected long number second.
        return String.format(ResManager.loadKDString("销售组织集成方案(预置_销售组织(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)", "SaleOrgIscScheCheckPlugin_0", "imsc-dmw-platform"), filterValue, number);
    }
}
