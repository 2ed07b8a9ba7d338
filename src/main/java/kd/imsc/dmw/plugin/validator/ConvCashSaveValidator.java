/*
 * Checks cash flow conversion mapping bills (dmw_cash_convert). For each bill it looks for stored
 * enabled bills, and for bills earlier in the same batch, that have the same source cash flow item
 * number and either share an org or both have no org. It then rejects source or target dimensions
 * that are repeated across entry rows. Each failed check adds its own error to the bill, and no
 * target account check is made.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.helper.eas.OpValidatorHelper;
import kd.imsc.imbd.validator.AbstractImbdValidator;

public class ConvCashSaveValidator extends AbstractImbdValidator {

    /**
     * Only when this equals "save" are bills whose enable value is "0" left unchecked. The
     * no-argument constructor sets "save".
     */
    private final String opType;

    public ConvCashSaveValidator() {
        this.opType = "save";
    }

    public ConvCashSaveValidator(String opType) {
        this.opType = opType;
    }

    @Override
    public Set<String> preparePropertys() {
        final Set<String> fields = super.preparePropertys();
        fields.add("id");
        fields.add("number");
        fields.add("org");
        fields.add("srccashnum");
        fields.add("entryentity");
        fields.add("entryentity.srcasst");
        fields.add("entryentity.tarasst");
        return fields;
    }


    /**
     * 校验逻辑
     * 1. 同一个EAS组织下，单据“启用” 字段的值为1时，不能存在“源现金流量项目编码”相同的数据
     * 4. 当“现金流量映射源核算维度”在分组下重复时，不允许保存
     * 5. 当“现金流量映射目标核算维度”在分组下重复时，不允许保存
     */
    @Override
    public void validate() {

        // Grows by one bill per bill visited. The second duplicate check compares only against the
        // bills in this list.
        List<DynamicObject> batchBills = new ArrayList<>(8);

        for (int i = 0; i < this.getDataEntities().length; i++) {
            ExtendedDataEntity rowDataEntity = this.getDataEntities()[i];
            DynamicObject bill = rowDataEntity.getDataEntity();
            if ("save".equals(opType)) {
                String enable = bill.getString("enable");
                if ("0".equals(enable)) {
                    continue;
                }
            }
            // A bill is added before the checks run, so every later bill in the batch is compared
            // with it.
            batchBills.add(bill);
            //1. 同一个EAS组织下，单据“启用” 字段的值为1时，不能存在“源现金流量项目编码”相同的数据
            judgeIfEqual(rowDataEntity, new QFilter("enable", "=", "1"));
            // Also compares against the bills already visited in this batch, whatever their enable
            // value. The current bill is skipped inside judgeIfEqual.
            judgeIfEqual(rowDataEntity, batchBills);
            // 3.源核算维度与目标核算维度唯一性校验
            judgeSrcDimension(rowDataEntity);
            judgeTarDimension(rowDataEntity);
        }
    }

    private void judgeIfEqual(ExtendedDataEntity rowDataEntity, QFilter qFilter) {
        // Loads id, number, org and srccashnum of the stored enabled dmw_cash_convert bills and
        // compares them in memory. The current data entities are passed to the helper along with
        // the filter.
        judgeIfEqual(rowDataEntity, OpValidatorHelper.loadWithBatch("dmw_cash_convert", "id,number,org,srccashnum", qFilter,
                this.getDataEntities()));
    }

    /**
     * Reports other bills among entries with the same source cash flow item number; the bill object
     * itself is skipped.
     */
    private void judgeIfEqual(ExtendedDataEntity rowDataEntity, Collection<DynamicObject> entries) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        // org holds several values, each under fbasedataid; the map links org primary keys to
        // names for the shared-org lookup.
        DynamicObjectCollection easOrges = (DynamicObjectCollection) bill.get("org");
        String srcCashNum = (String) bill.get("srccashnum");
        Map<Object, String> map = new HashMap<>(8);
        StringBuilder errMsg = new StringBuilder();

        for (DynamicObject item : easOrges) {
            DynamicObject easOrg = item.getDynamicObject("fbasedataid");
            if (easOrg != null) {
                map.put(easOrg.getPkValue(), easOrg.getString("name"));
            }
        }
        for (DynamicObject entry : entries) {
            String tempDocNum = entry.getString("number");
            DynamicObjectCollection tempEasOrges = entry.getDynamicObjectCollection("org");
            String tempSrcCashNum = entry.getString("srccashnum");

            if (srcCashNum.equals(tempSrcCashNum) && entry != bill) {
                // The other bill counts as having no org only when its org collection is empty,
                // and this bill counts as having none when no org was mapped. Both without an org
                // is a duplicate on the number alone; one side without an org reports nothing.
                if (tempEasOrges.isEmpty() && map.size() == 0) {
                    String msg = ResManager.loadKDString("该单据中源现金流量项目编码%1$s与%2$s单据中数据重复，请复核数据。", "ConvCashMapPlugin_1",
                            "imsc-dmw-platform", srcCashNum, tempDocNum);
                    errMsg.append(msg).append('\n');
                    continue;
                }
                if (!(tempEasOrges.isEmpty() || map.isEmpty())) {
                    for (DynamicObject item : tempEasOrges) {
                        DynamicObject easOrg = item.getDynamicObject("fbasedataid");
                        if (easOrg != null) {
                            Object tempEasOrgId = easOrg.getPkValue();
                            // One message is added per shared org. For example, org 1 "Org A" and
                            // number C01, checked against bill B-02 with orgs 1 and 2 and number
                            // C01, gives one message naming Org A and B-02.
                            if (map.containsKey(tempEasOrgId)) {
                                String msg = ResManager.loadKDString("该单据中%1$s+源现金流量项目编码%2$s与%3$s单据中数据重复，请复核数据。",
                                        "ConvCashMapPlugin_0", "imsc-dmw-platform", map.get(tempEasOrgId)
                                        , srcCashNum, tempDocNum);
                                errMsg.append(msg).append('\n');
                            }
                        }
                    }
                }
            }
        }

        if (errMsg.length() > 0) {
            // Drops the trailing newline so that all messages go out as one error for the bill.
            errMsg.deleteCharAt(errMsg.length() - 1);
            addErrorMessage(rowDataEntity, errMsg.toString());
        }
    }

    private void judgeSrcDimension(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        // The template is loaded under the ConvAccountMapPlugin_3 key, and the two clashing row
        // numbers fill its placeholders. A non-empty result becomes one error.
        String errMsg = OpValidatorHelper.judgeEntryDymDup(entryEntries, "srcasst",
                "ConvAccountMapPlugin_3",
                ResManager.loadKDString("该单据中源核算维度第%1$s行与第%2$s行重复，请复核数据。",
                        "ConvAccountMapPlugin_3", "imsc-dmw-platform"));
        if (errMsg.length() > 0) {
            addErrorMessage(rowDataEntity, errMsg);
        }

    }

    private void judgeTarDimension(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        // Same check as for the source dimension, but on tarasst and loaded under the
        // ConvAccountMapPlugin_4 key.
        String errMsg = OpValidatorHelper.judgeEntryDymDup(entryEntries, "tarasst",
                "ConvAccountMapPlugin_4",
                ResManager.loadKDString("该单据中目标核算维度第%1$s行与第%2$s行重复，请复核数据。",
                        "ConvAccountMapPlugin_4", "imsc-dmw-platform"));
        if (errMsg.length() > 0) {
            addErrorMessage(rowDataEntity, errMsg);
        }
    }
}
