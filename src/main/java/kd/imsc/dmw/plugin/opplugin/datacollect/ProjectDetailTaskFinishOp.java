/*
 * Attaches ProjectDetailOpValidator to this operation and makes sure the entry fields it inspects
 * are loaded with the data entities.
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.imsc.dmw.common.pagemodel.DmwProjectdetail;

public class ProjectDetailTaskFinishOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeyList = e.getFieldKeys();

        // Without the collectresultentry seq the validator's messages could not name the offending
        // rows.
        fieldKeyList.add(DmwProjectdetail.E_collectresultentry_seq);
        // 附加业务状态
        fieldKeyList.add("datastatus");
        fieldKeyList.add("reportorgid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectDetailOpValidator());
    }

}
