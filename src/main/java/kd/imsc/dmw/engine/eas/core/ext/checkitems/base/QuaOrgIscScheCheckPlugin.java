/*
 * Supplies the settings for the quality-inspection organization integration scheme check. These
 * are a scheme id and a query adding FISQUALITYORGUNIT. They also include the EAS role column
 * fisqualityorgunit paired with the 星瀚 field fisqc, and a role-missing message. getErrorMessage
 * gives the text for a Longnumber filter that does not equal the root long number.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 质检组织集成方案
 */
public class QuaOrgIscScheCheckPlugin extends AbstractOrgIscScheCheckPlugin {
    @Override
    protected void setBaseData() {
        iscSchemeId = 706251215498934272L;
        sql = "select FID,fnumber,fname_l2,FISQUALITYORGUNIT from T_ORG_BASEUNIT where fid = '00000000-0000-0000-0000-000000000000CCE7AED4'";
        roleTypeEas = "fisqualityorgunit";
        roleTypeXh = "fisqc";
        // The "质检组织" label fills the %s of the message shared by the other organization scheme
        // plugins.
        String name = ResManager.loadKDString("质检组织", "AbstractOrgIscScheCheckPlugin_12", "imsc-dmw-platform");
        roleTypeErrMsg = ResManager.loadKDString("EAS系统根节点存在%s职能类型但星瀚中不存在", "AbstractOrgIscScheCheckPlugin_3", "imsc-dmw-platform", name);
    }

    @Override
    protected String getErrorMessage(String filterValue, String number) {
        // filterValue goes to %1$s and number to %2$s; swapping the arguments would swap them in
        // the message.
        return String.format(ResManager.loadKDString("质检组织集成方案(预置_质检组织(EAS-苍穹))过滤条件Longnumber的值(%1$s)没有修改为根节点组织长编码(%2$s)", "QuaOrgIscScheCheckPlugin_0", "imsc-dmw-platform"), filterValue, number);
    }
}
