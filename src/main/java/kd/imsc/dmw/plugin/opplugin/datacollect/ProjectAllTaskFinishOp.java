/*
 * Mark-complete operation plugin. It adds the collection object, data object sequence and template
 * fields to the loaded field keys, and it registers ProjectAllOpValidator, whose otherOP may warn
 * on the "taskfinish" key.
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 标记完成
 */
public class ProjectAllTaskFinishOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeyList = e.getFieldKeys();
        // 收集对象
        fieldKeyList.add("dataobjid");
        // 数据对象序号
        fieldKeyList.add("dataobjseq");
        // 数据收集模板
        fieldKeyList.add("datatemplateid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectAllOpValidator());
    }
}
