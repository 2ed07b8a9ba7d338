// Stand-in for the platform's operation plug-in base, written for this project's callers; not the platform itself.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * The operation pipeline (standin.Ops) raises these events in this order; the begin and end events run
 * inside the operation's transaction.
 */
public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    /** A result the plug-in makes of its own; the pipeline adds its errors to the operation's result. */
    protected OperationResult operationResult = new OperationResult();

    /** The operation's option, as the plug-in's subclasses read it. */
    protected OperateOption operateOption;

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
        this.operateOption = option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
