/*
 * Configures the root-filter check for the cost-center scheme: a fixed scheme id and a query for
 * the root unit.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成本中心一致性校验，控制成本中心不能修改的过滤条件，对比longnumber是否发生变化
 * 成本中心预置的数据集成方案不能改变过滤条件
 */
public class CostCentIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {
    @Override
    protected void setBaseData() {
        iscSchemeId = 742519442348488704L;
        // Role columns are selected, but with empty role fields the parent reads only fnumber from
        // this row.
        sql = "select FID,fnumber,fname_l2,FISCOMPANYORGUNIT, FISSALEORGUNIT " +
                ",FISPURCHASEORGUNIT ,FISSTORAGEORGUNIT ,FISCOSTORGUNIT" +
                ",FISQUALITYORGUNIT ,FISHRORGUNIT " +
                "from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";

        // Empty role fields make the parent skip the role comparison entirely.
        roleTypeEas = "";
        roleTypeXh = "";
        roleTypeErrMsg = "";
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // The template receives the filter value first and the root number second.
        return String.format(
                ResManager.loadKDString(
                        "成本中心集成方案(预置_成本中心数据表(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)",
                        "CostCentIscScheCheckPlugin_0",
                        "imsc-dmw-platform",
                        new Object[0]),
                filterValue, number);
    }
}
