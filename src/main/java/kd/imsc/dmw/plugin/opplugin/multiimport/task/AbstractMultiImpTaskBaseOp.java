/*
 * Base for multi-import task operations. It asks the framework to load the task header fields and
 * the entry fields that a task run reads. Once the operation transaction has ended, it passes the
 * loaded bills to the subclass's taskOperation and keeps the returned value as the operation
 * result, so a subclass supplies only taskOperation.
 */
package kd.imsc.dmw.plugin.opplugin.multiimport.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractMultiImpTaskBaseOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("impstatus");
        e.getFieldKeys().add("serviceid");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("modelinfo_tag");
        e.getFieldKeys().add(String.join(".", "entryentity", "execstatus"));
        e.getFieldKeys().add(String.join(".", "entryentity", "billentity"));
        e.getFieldKeys().add(String.join(".", "entryentity", "impfile"));
        e.getFieldKeys().add(String.join(".", "entryentity", "importtype"));
        e.getFieldKeys().add(String.join(".", "entryentity", "replacekeyfield"));
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // This runs after the transaction has ended, so the task work happens outside it. Its
        // return value replaces the inherited operationResult, and that is what the caller of the
        // operation sees.
        this.operationResult = taskOperation(dataEntities);
    }

    /**
     * Receives the bills that were loaded with the fields above. It returns the result to report
     * for the whole operation.
     */
    protected abstract OperationResult taskOperation(DynamicObject[] dataEntities);
}
