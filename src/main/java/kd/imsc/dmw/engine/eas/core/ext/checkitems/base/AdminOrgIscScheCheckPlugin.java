/*
 * Configures the root-filter check for the administrative-org scheme: a fixed scheme id and a
 * query for the root unit's id, number and name.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * 行政组织一致性校验，控制行政组织单元不能修改的过滤条件，对比longnumber是否发生变化
 * 行政组织预置的数据集成方案不能改变过滤条件
 */
public class AdminOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {
    @Override
    protected void setBaseData() {
        iscSchemeId = 665856009486683136L;
        // 只加了根组织主键id默认过滤
        sql = "select FID,fnumber,fname_l2 from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        // Empty role fields make the parent skip the role comparison, so only the long-number
        // filters are checked.
        roleTypeEas = "";
        roleTypeXh = "";
        roleTypeErrMsg = "";
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // The localized template receives the filter value first and the root number second.
        return String.format(
                ResManager.loadKDString(
                        "行政组织集成方案(预置_行政组织单元(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)",
                        "AdminOrgIscScheCheckPlugin_2",
                        "imsc-dmw-platform",
                        new Object[0]),
                filterValue, number);
    }
}
