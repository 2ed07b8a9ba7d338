/*
 * Configures the root-filter check for the fund-org scheme and turns on the role comparison. The
 * source root's financial-unit flag is matched against the platform root's fund role.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金组织一致性校验，控制资金组织不能修改的过滤条件，对比longnumber是否发生变化
 * 资金组织预置的数据集成方案不能改变过滤条件
 */
public class BankOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {
    @Override
    protected void setBaseData() {
        iscSchemeId = 1747739770123208704L;
        // Several role columns are selected, but the parent reads only the one named by
        // roleTypeEas.
        sql = "select FID,fnumber,fname_l2,FISCOMPANYORGUNIT, FISSALEORGUNIT " +
                ",FISPURCHASEORGUNIT ,FISSTORAGEORGUNIT ,FISCOSTORGUNIT" +
                ",FISQUALITYORGUNIT ,FISHRORGUNIT " +
                "from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";

        // Fails when the source root's fiscompanyorgunit is "1" but the platform root's
        // fisbankroll is false.
        roleTypeEas = "fiscompanyorgunit";
        roleTypeXh = "fisbankroll";
        String name = ResManager.loadKDString("财务组织(资金组织)", "AbstractOrgIscScheCheckPlugin_7",
                "imsc-dmw-platform", new Object[0]);
        // The localized role name is passed as the argument for the %s slot.
        roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在",
                "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", new Object[] {name});
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // The template receives the filter value first and the root number second.
        return String.format(
                ResManager.loadKDString(
                        "资金组织集成方案(预置_资金组织(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)",
                        "BankOrgIscScheCheckPlugin_0",
                        "imsc-dmw-platform",
                        new Object[0]),
                filterValue, number);
    }
}
