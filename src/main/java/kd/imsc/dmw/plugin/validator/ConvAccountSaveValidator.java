/*
 * Checks account conversion mapping bills (dmw_acc_convert). For each bill it looks for stored
 * enabled bills, and for bills earlier in the same batch, that have the same source account number
 * and either share an org or both have no org. It then requires target value codes where only a
 * target dimension is set, rejects source or target dimensions repeated across entry rows, and
 * requires every target dimension to be a check item of the target account. Each failed check adds
 * its own error to the bill.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.helper.eas.OpValidatorHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * 科目映射表保存校验器
 */
public class ConvAccountSaveValidator extends AbstractImbdValidator {

    /**
     * Only when this equals "save" are bills whose enable value is "0" left unchecked. The
     * no-argument constructor sets "save", and any other value checks every bill.
     */
    private final String opType;

    public ConvAccountSaveValidator() {
        this.opType = "save";
    }

    public ConvAccountSaveValidator(String opType) {
        this.opType = opType;
    }

    @Override
    public Set<String> preparePropertys() {
        final Set<String> fields = super.preparePropertys();
        fields.add("id");
        fields.add("number");
        fields.add("org");
        fields.add("srcacctnum");
        fields.add("taracctnum");
        fields.add("entryentity");
        fields.add("entryentity.srcasst");
        fields.add("entryentity.tarasstval");
        fields.add("entryentity.tarasst");
        return fields;
    }

    /**
     * 校验逻辑
     * 1. 同一个EAS组织下，单据“启用” 字段的值为1时，不能存在“源科目编码”相同的数据
     * 2.当“源核算维度”为空，“目标核算维度”不为空时，“目标核算维度编码”必填
     * 4.当“科目映射源核算维度”在分组下重复时，不允许保存
     * 5.当”科目映射目标核算维度“在分组下重复时，不允许保存
     * 6.当”科目映射目标核算维度“的源科目的核算维度在科目的核算维度下不存在时，不允许保存
     */
    @Override
    public void validate() {

        // Grows by one bill per bill visited. The second duplicate check compares only against the
        // bills in this list. 8 is only the initial capacity.
        List<DynamicObject> batchBills = new ArrayList<>(8);

        for (int i = 0; i < this.getDataEntities().length; i++) {
            ExtendedDataEntity rowDataEntity = this.getDataEntities()[i];
            DynamicObject bill = rowDataEntity.getDataEntity();
            // A bill skipped here is also kept out of batchBills, so later bills in the batch are
            // never compared with it.
            if ("save".equals(opType)) {
                String enable = bill.getString("enable");
                if ("0".equals(enable)) {
                    continue;
                }
            }

            batchBills.add(bill);
            // 1.同一个EAS组织下，单据“启用” 字段的值为1时，不能存在“源科目编码”相同的数据
            judgeIfEqual(rowDataEntity, new QFilter("enable", "=", "1"));
            // Also compares against the bills already visited in this batch, whatever their enable
            // value. The current bill is in the list too, but judgeIfEqual skips it.
            judgeIfEqual(rowDataEntity, batchBills);
            // 3.源核算维度与目标核算维度唯一性校验
            judgeAccDimension(rowDataEntity);
            judgeSrcDimension(rowDataEntity);
            judgeTarDimension(rowDataEntity);
            // 4.““目标科目对应核算维度“的源科目的核算维度在科目的核算维度要存在”
            judgeAccountDimension(rowDataEntity);
        }
    }

    private void judgeIfEqual(ExtendedDataEntity rowDataEntity, QFilter qFilter) {
        // Loads id, number, org and srcacctnum of the stored dmw_acc_convert bills that match the
        // filter, here the enabled ones. The current data entities go to the helper along with the
        // filter, and the loaded bills are then compared in memory.
        judgeIfEqual(rowDataEntity, OpValidatorHelper.loadWithBatch("dmw_acc_convert", "id,number,org,srcacctnum", qFilter,
                this.getDataEntities()));
    }

    /**
     * Reports other bills among entries with the same source account number; the bill object itself
     * is skipped.
     */
    private void judgeIfEqual(ExtendedDataEntity rowDataEntity, Collection<DynamicObject> entries) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        // org holds several values. Each item keeps its org under fbasedataid, and the map below
        // links org primary keys to names for the shared-org lookup.
        DynamicObjectCollection easOrges = (DynamicObjectCollection) bill.get("org");
        String srcAccNum = (String) bill.get("srcacctnum");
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
            String tempSrcAccNum = entry.getString("srcacctnum");

            if (srcAccNum.equals(tempSrcAccNum) && entry != bill) {
                // Both sides without an org counts as a duplicate on the source number alone. When
                // only one side has orgs, nothing is reported.
                if (OpValidatorHelper.mulDyObjIsEmpty(tempEasOrges) && map.size() == 0) {
                    String msg = ResManager.loadKDString("该单据中源科目编码%1$s与%2$s单据中数据重复，请复核数据。", "ConvAccountMapPlugin_2",
                            "imsc-dmw-platform", srcAccNum, tempDocNum);
                    errMsg.append(msg).append('\n');
                    continue;
                }
                if (!(tempEasOrges.isEmpty() || map.isEmpty())) {
                    for (DynamicObject item : tempEasOrges) {
                        DynamicObject easOrg = item.getDynamicObject("fbasedataid");
                        if (easOrg != null) {
                            Object tempEasOrgId = easOrg.getPkValue();
                            // One message is added per shared org. For example, this bill with org
                            // 1 "Org A" and number 1001, checked against bill B-02 with orgs 1 and
                            // 2 and number 1001, gives one message naming Org A and B-02.
                            if (map.containsKey(tempEasOrgId)) {
                                String msg = ResManager.loadKDString("该单据中%1$s+源科目编码%2$s与%3$s单据中数据重复，请复核数据。",
                                        "ConvAccountMapPlugin_0", "imsc-dmw-platform", map.get(tempEasOrgId),
                                        srcAccNum, tempDocNum);
                                errMsg.append(msg).append('\n');
                            }
                        }
                    }
                }
            }
        }

        if (errMsg.length() > 0) {
            // Drops the trailing newline so that all messages for this bill go out as one
            // newline-separated error.
            errMsg.deleteCharAt(errMsg.length() - 1);
            addErrorMessage(rowDataEntity, errMsg.toString());
        }
    }

    private void judgeAccDimension(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntries) {
            DynamicObject srcAsst = entry.getDynamicObject("srcasst");
            DynamicObject tarAsst = entry.getDynamicObject("tarasst");
            String tarAsstVal = entry.getString("tarasstval");
            // One error is added per offending entry row, so two such rows give two identical
            // errors.
            if (srcAsst == null && tarAsst != null && StringUtils.isBlank(tarAsstVal)) {
                String msg = ResManager.loadKDString("当“源核算维度”为空，“目标核算维度”不为空时，“目标核算维度值-编码”必录。",
                        "ConvAccountMapPlugin_1", "imsc-dmw-platform");
                addErrorMessage(rowDataEntity, msg);
            }
        }
    }

    private void judgeSrcDimension(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        // The helper gets the entry rows, the field to compare and the message template. The
        // template's two placeholders take the two clashing row numbers, and a non-empty result
        // becomes one error.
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
        // Same check as for the source dimension, but on tarasst and with its own template.
        String errMsg = OpValidatorHelper.judgeEntryDymDup(entryEntries, "tarasst",
                "ConvAccountMapPlugin_4",
                ResManager.loadKDString("该单据中目标核算维度第%1$s行与第%2$s行重复，请复核数据。",
                        "ConvAccountMapPlugin_4", "imsc-dmw-platform"));
        if (errMsg.length() > 0) {
            addErrorMessage(rowDataEntity, errMsg);
        }
    }

    private void judgeAccountDimension(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        String tarAccNum = bill.getString("taracctnum");
        // Without a target account number there is nothing to compare against, so this check is
        // skipped.
        if (StringUtils.isNotBlank(tarAccNum)) {
            StringBuilder errMsg = new StringBuilder();
            QFilter qFilter = new QFilter("number", "=", tarAccNum);
            Set<String> originalNumList = new HashSet<>(8);
            DynamicObjectCollection accountEntries = QueryServiceHelper.query("bd_accountview",
                    "id,number,name,checkitementry,checkitementry.asstactitem.number,checkitementry.asstactitem.name",
                    new QFilter[]{qFilter});
            // If no account matches the number, the bill passes this check.
            if (CommonUtils.isNull(accountEntries)) {
                return;
            }

            for (DynamicObject entry : accountEntries) {
                if (entry != null) {
                    // Gathers every non-null check-item number from all returned rows into one
                    // set, so rows from several matching accounts are merged.
                    String tempNum = entry.getString("checkitementry.asstactitem.number");
                    if (tempNum != null) {
                        originalNumList.add(tempNum);
                    }
                }
            }

            DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntries) {
                if (entry != null) {
                    DynamicObject tarDimension = entry.getDynamicObject("tarasst");
                    if (tarDimension != null) {
                        String fillNum = tarDimension.getString("number");
                        String fillName = tarDimension.getString("name");
                        // For example, an account with check items 001 and 002, checked against an
                        // entry whose target dimension number is 003, gives one message naming
                        // that dimension. Entries without a target dimension are not checked.
                        if (!originalNumList.contains(fillNum)) {
                            String msg = ResManager.loadKDString("该单据中目标科目的核算维度无%s核算维度，请复核数据。",
                                    "ConvAccountMapPlugin_5", "imsc-dmw-platform", fillName);
                            errMsg.append(msg).append('\n');
                        }
                    }
                }
            }

            if (errMsg.length() > 0) {
                errMsg.deleteCharAt(errMsg.length() - 1);
                addErrorMessage(rowDataEntity, errMsg.toString());
            }
        }
    }
}
