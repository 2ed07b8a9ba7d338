/*
 * Delete operation plugin for the project-dimension data collection bill: it asks the framework to
 * load the collection-object entry fields listed below, then registers ProjectAllOpValidator so
 * that its checks run against entities carrying those fields.
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 项目中心-数据收集（项目维度）：删除 操作插件
 *
 */
public class ProjectAllDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeyList = e.getFieldKeys();
        // 收集对象清单分录字段
        fieldKeyList.add("dataobjid");
        fieldKeyList.add("dataobjseq");
        fieldKeyList.add("datatemplateid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectAllOpValidator());
    }
}
