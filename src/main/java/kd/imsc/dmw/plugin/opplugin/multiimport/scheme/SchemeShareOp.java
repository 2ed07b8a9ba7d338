/*
 * Switches multi-import schemes between shared and unshared. The operation key returned by the
 * registered SchemeShareValidator decides whether shared becomes "1" or "0". The schemes are then
 * stamped with the current user and time and updated in the database inside the operation
 * transaction.
 */
package kd.imsc.dmw.plugin.opplugin.multiimport.scheme;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.plugin.validator.SchemeShareValidator;

/**
 * 切换是否共享状态
 */
public class SchemeShareOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(SchemeShareOp.class);

    /**
     * Kept as a field so the instance registered in onAddValidators is the one whose operateKey()
     * updateDynamic reads.
     */
    private final SchemeShareValidator validator = new SchemeShareValidator();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only shared, modifier and modifytime are written here; enable and status are not read in
        // this class.
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("shared");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        log.info("SchemeShareOp.beginOperationTransaction, record num:"
                + (dataEntities == null ? "null" : dataEntities.length));
        try {
            super.beginOperationTransaction(e);
            updateDynamic(dataEntities);
        } catch (Exception ex) {
            // Any failure, including one from the base class, becomes this fixed message, so the
            // cause is not shown to the caller.
            throw new KDBizException("DB Excute Exception");
        }
    }

    private void updateDynamic(DynamicObject[] dataEntities) {
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        String operationKey = validator.operateKey();
        for (DynamicObject dynamicObject : dataEntities) {
            String value;
            // "share" yields "1"; any other key, including null, yields "0".
            if ("share".equals(operationKey)) {
                value = "1";
            } else {
                value = "0";
            }
            dynamicObject.set("shared", value);
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", new Date());
        }

        SaveServiceHelper.update(dataEntities);
    }
}
