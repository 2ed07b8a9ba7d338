/*
 * Supplies the settings for the inventory-organization integration scheme check. These are a
 * scheme id and a query adding FISSTORAGEORGUNIT to id, number and name. They also include the
 * paired role-type names fisstorageorgunit (EAS) and fisinventory (星瀚). Finally, they include a
 * message for a Longnumber filter that was not changed to the root long number.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 库存组织集成方案
 */
public class InvOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {

    @Override
    protected void setBaseData() {
        iscSchemeId = 704105586345809920L;
        sql = "select FID,fnumber,fname_l2,FISSTORAGEORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        roleTypeEas = "fisstorageorgunit";
        roleTypeXh = "fisinventory";
        // The label is loaded separately and substituted into the shared "%s职能类型" message, so the
        // role name and its message stay consistent.
        String name = ResManager.loadKDString("库存组织", "AbstractOrgIscScheCheckPlugin_10", "imsc-dmw-platform");
        roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在", "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // The positional placeholders take the current filter value first and the expected long
        // number second.
        return String.format(ResManager.loadKDString("库存组织集成方案(预置_库存组织(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)", "InvOrgIscScheCheckPlugin_0", "imsc-dmw-platform"), filterValue, number);
    }
}
