// Stand-in internal: the operation pipeline (plug-ins, validators, transaction, built-in work); not the platform itself.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDException;

/**
 * An operation is declared in the entity's metadata ("operations": key -> type and plug-ins). Order:
 * onPreparePropertys, onAddValidators (validators run over all the bills; a bill that an error names is left out and
 * the rest go on, nothing runs when none is left), beforeExecuteOperationTransaction (may cancel), then in one
 * transaction beginOperationTransaction, the built-in work of the type (save, submit and audit store; submit, audit,
 * unsubmit and unaudit set a status B, C, A, A; enable stores the data enabled; delete removes; statusconvert sets
 * its "field" to its "value" on the stored bill and the data, or on the rows of its "entry" that the page selected,
 * and stores that bill; others nothing) and endOperationTransaction, then afterExecuteOperationTransaction. A
 * business exception from a plug-in rolls the transaction back and becomes the result's message. The success ids are
 * the bills that passed and that no plug-in's own error names.
 */
public final class Ops {

    /** The option variable that carries the ids of the entry rows a page selected (JSON array). */
    public static final String SELECTED_ROWS = "standin.selectedrows";

    private Ops() {
    }

    /** The operation's declaration in the entity's metadata, or null. */
    public static JSONObject declared(String entity, String operationKey) {
        JSONObject operations = Meta.json(entity).getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(operationKey);
    }

    public static OperationResult run(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject op = declared(entity, operationKey);
        if (op == null) {
            return fail(result, String.format("%s has no operation %s.", entity, operationKey));
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>(2);
        JSONArray classes = op.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            AbstractOperationServicePlugIn plugin = Forms.create(classes.getString(i));
            plugin.setOption(option);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
            p.onAddValidators(validators);
        }
        DynamicObject[] passed = validate(validators.getValidators(), entity, operationKey, dataEntities, option, result);
        if (!result.isSuccess() && passed.length == 0) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, passed);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                return fail(result, before.getCancelMessage());
            }
        }
        Db.Tx tx = Db.begin("required");
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, passed));
            }
            work(op, entity, passed, option);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, passed));
            }
        } catch (KDException e) {
            Db.markRollback(tx);
            return fail(result, e.getMessage());
        } catch (RuntimeException e) {
            Db.markRollback(tx);
            throw e;
        } finally {
            Db.end(tx);
        }
        List<Object> named = new ArrayList<>();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, passed));
            for (IOperateInfo info : p.getOperationResult() == null ? List.<IOperateInfo>of() : p.getOperationResult().getAllErrorOrValidateInfo()) {
                fail(result, info.getMessage());
                named.add(info.getPkValue());
            }
            if (p.getOperationResult() != null && !p.getOperationResult().isSuccess() && p.getOperationResult().getAllErrorOrValidateInfo().isEmpty()) {
                fail(result, p.getOperationResult().getMessage());
            }
        }
        for (DynamicObject o : passed) {
            if (!named.contains(o.getPkValue())) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        }
        return result;
    }

    /** Runs the validators over all the bills (the result holds their messages); returns the bills no error names. */
    private static DynamicObject[] validate(List<AbstractValidator> validators, String entity, String operationKey,
            DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        ValidateContext context = new ValidateContext();
        List<Object> failed = new ArrayList<>();
        for (AbstractValidator v : validators) {
            v.setValidateContext(context);
            v.setEntityKey(entity);
            v.setOperateKey(operationKey);
            v.setDataEntities(extended);
            v.setOption(option);
            v.validate();
            context.getValidateResults().addValidateResult(v.getValidateResult());
            result.getValidateResult().addValidateResult(v.getValidateResult());
            for (IOperateInfo info : v.getValidateResult().getAllErrorInfo()) {
                result.getAllErrorOrValidateInfo().add(info);
                if (!((OpInfo) info).isWarning()) {
                    result.setSuccess(false);
                    failed.add(info.getPkValue());
                }
            }
        }
        return Arrays.stream(dataEntities).filter(o -> !failed.contains(o.getPkValue())).toArray(DynamicObject[]::new);
    }

    private static void work(JSONObject op, String entity, DynamicObject[] dataEntities, OperateOption option) {
        String type = op.getString("type");
        if ("statusconvert".equals(type)) {
            String entry = op.getString("entry");
            String rows = option.containsVariable(SELECTED_ROWS) ? option.getVariableValue(SELECTED_ROWS) : "[]";
            for (DynamicObject o : dataEntities) {
                DynamicObject stored = Orm.loadById(entity, o.getPkValue());
                for (DynamicObject bill : List.of(o, stored)) {
                    for (DynamicObject target : entry == null ? List.of(bill) : bill.getDynamicObjectCollection(entry)) {
                        if (entry == null || JSONArray.parseArray(rows).contains(target.getPkValue())) {
                            target.set(op.getString("field"), op.getString("value"));
                        }
                    }
                }
                Orm.save(new DynamicObject[] {stored});
            }
        }
        String status = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A").get(type);
        for (DynamicObject o : dataEntities) {
            if (status != null && o.containsProperty("status")) {
                o.set("status", status);
            }
        }
        if ("enable".equals(type)) {
            for (DynamicObject o : dataEntities) {
                o.set("enable", "1");
            }
        }
        if (status != null || "enable".equals(type) || "save".equals(type)) {
            Orm.save(dataEntities);
        } else if ("delete".equals(type)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : dataEntities) {
                ids.add(o.getPkValue());
            }
            Orm.delete(entity, ids);
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.getAllErrorOrValidateInfo().add(new OpInfo(message));
        return result;
    }
}
