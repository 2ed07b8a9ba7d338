/*
 * Save operation plugin. It registers ProjectAllOpValidator, and at the start of the operation
 * transaction it marks each saved bill with status "C" and rebuilds each collection-object entry's
 * dataobjseq from the bill number and the row sequence.
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @Description 保存操作插件
 */
public class ProjectAllSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加数据校验
        e.addValidator(new ProjectAllOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 收集对象清单单据状态置为C
        DynamicObject[] dynObjs = e.getDataEntities();
        for (DynamicObject dynObj : dynObjs) {
            dynObj.set("status", "C");
            DynamicObjectCollection entryColl = dynObj.getDynamicObjectCollection("entryentity");
            // For example, bill number P001 with row seq 3 gives "P001_3". The value is rebuilt on
            // every save, so rows that are renumbered get new values.
            for (DynamicObject entryDyObj : entryColl) {
                // 数据对象序号：编号_序号
                entryDyObj.set("dataobjseq", dynObj.getString("number") + "_" + entryDyObj.getInt("seq"));
            }
        }
    }
}
