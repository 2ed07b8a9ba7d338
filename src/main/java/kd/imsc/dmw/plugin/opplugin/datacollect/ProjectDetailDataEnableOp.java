/*
 * Data-confirm operation plugin for detail-dimension data collection. It asks for the same four
 * fields as the revoke-confirm plugin: the import result entry sequence, datastatus, reportorgid
 * and reportorgid2. It then registers ProjectDetailOpValidator to check the bills loaded with
 * them.
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.imsc.dmw.common.pagemodel.DmwProjectdetail;

/**
 * 项目中心-数据收集（清单维度）：数据确认 操作插件
 *
 */
public class ProjectDetailDataEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The keys are appended to the list from getFieldKeys, so earlier requested fields are
        // kept.
        List<String> fieldKeyList = e.getFieldKeys();
        // 导入结果分录
        fieldKeyList.add(DmwProjectdetail.E_importresultentry_seq);
        fieldKeyList.add("datastatus");
        fieldKeyList.add("reportorgid");
        fieldKeyList.add("reportorgid2");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectDetailOpValidator());
    }
}
