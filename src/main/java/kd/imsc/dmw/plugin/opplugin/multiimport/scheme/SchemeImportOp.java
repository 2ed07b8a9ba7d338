/*
 * Operation plugin for multi-import schemes that loads the enable and creator fields and registers
 * SchemeImportValidator. For the tblexport operation it exports every selected scheme and hands
 * the resulting URLs back through the operation option variable "e_r". The other hooks only log
 * and delegate to the base class.
 */
package kd.imsc.dmw.plugin.opplugin.multiimport.scheme;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;
import kd.imsc.dmw.plugin.validator.SchemeImportValidator;

public class SchemeImportOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(SchemeImportOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("creator");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        logger.info("onAddValidators");
        super.onAddValidators(e);
        e.addValidator(new SchemeImportValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("beginOperationTransaction");
        super.beginOperationTransaction(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        logger.info("beforeExecuteOperationTransaction");
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        logger.info("operationKey {}",operationKey);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only tblexport does work here; any other operation key passes through with no change.
        if (operationKey.equals("tblexport")) {
            try {
                JSONArray array = new JSONArray();
                for (DynamicObject dataEntity : dataEntities) {
                    // The primary key is cast to Long, so schemes must have long keys, and URLs
                    // are added in the order of dataEntities.
                    String exportUrl = MultiImpSchemeHelper.exportMultiImpScheme((Long) dataEntity.getPkValue());
                    array.add(exportUrl);
                }
                // Set only after every export succeeds, so a caller never sees a partial list; the
                // value is a JSON array string such as ["u1","u2"].
                this.getOption().setVariableValue("e_r", array.toJSONString());
            } catch (Exception ex) {
                // Any failing export cancels the whole operation and reports the exception's own
                // message.
                logger.error(ex);
                e.setCancel(true);
                e.setCancelMessage(ex.getMessage());
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }
}
