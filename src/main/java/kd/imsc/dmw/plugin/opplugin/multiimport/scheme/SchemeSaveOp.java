/*
 * Prepares newly created multi-import schemes before they are saved. When the operation option
 * carries operateType "new", each scheme whose number already exists in dmw_impscheme gets a fresh
 * number from DynamicObjectUtils.autoNumber. Every scheme is then set disabled, with its creator
 * and create time as disabler and disable date. numberExists and getNumbers build the
 * number-to-exists map that drives the renumbering.
 */
package kd.imsc.dmw.plugin.opplugin.multiimport.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;

public class SchemeSaveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(SchemeSaveOp.class);


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        log.info("SchemeSaveOp.beginOperationTransaction, record num:" + (dataEntities == null ? "null" : dataEntities.length));
        if(dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Without the operateType variable, or with any value other than "new", records are saved
        // as given.
        boolean customParams = this.getOption().containsVariable("operateType");
        if (customParams) {
            //只处理新建操作，其他操作直接返回
            String operateType =
                    this.getOption().getVariableValue("operateType");
            if (!"new".equals(operateType)) {
                return;
            }

            Map<String, Boolean> numberExistsMap = numberExists(dataEntities);

            for (DynamicObject dataEntity : dataEntities) {
                String number = dataEntity.getString("number");
                // Boolean.TRUE.equals treats a missing entry as false, so schemes with empty
                // numbers, which getNumbers skips, are never renumbered.
                if (Boolean.TRUE.equals(numberExistsMap.get(number))) {
                    String newNumber = DynamicObjectUtils.autoNumber(dataEntity, "dmw_impscheme", null);
                    dataEntity.set("number", newNumber);
                }
                // Every new scheme starts disabled, even when it kept its number.
                dataEntity.set("enable", "0");
                dataEntity.set("disabler", dataEntity.getDynamicObject("creator"));
                dataEntity.set("disabledate", dataEntity.getDate("createtime"));
            }
        }
    }

    private Map<String, Boolean> numberExists(DynamicObject[] dataEntities) {
        List<String> numbers = getNumbers(dataEntities);
        //初始化容量, 避免频繁扩容
        Map<String, Boolean> result = new HashMap<>(dataEntities.length);
        QFilter[] filters = new QFilter[1];
        // Issues one exists query per number; a number repeated in the batch is queried again and
        // its map entry is overwritten.
        for (String number: numbers) {
            filters[0] = new QFilter("number", "=", number);
            boolean exists = QueryServiceHelper.exists("dmw_impscheme", filters);
            result.put(number, exists);
        }
        return result;
    }

    private List<String> getNumbers(DynamicObject[] dataEntities) {
        if (ObjectUtils.isEmpty(dataEntities)) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String number = dataEntity.getString("number");
            // Empty numbers are dropped so no query is run for them.
            if (StringUtils.isEmpty(number)) {
                continue;
            }

            result.add(number);
        }

        return result;
    }

}
