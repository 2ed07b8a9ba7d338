/*
 * Builds pre-import warnings for target fields whose mapping is unfinished. dataAlert scans a
 * scheme's field-mapping rows and returns a comma-separated list of part.field labels. A field is
 * listed only if BaseCloudFieldModifier flags it and it lacks a sheet column (source-field
 * mapping) or a formula description (formula mapping). alertFormat takes collected messages in
 * "A#B" form, quotes each part and fills them into one localized notice.
 */
package kd.imsc.dmw.helper.alerter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.multiimport.model.ImportTargetSchemeInfoModel;
import kd.imsc.dmw.enums.SelectValueEnum;
import kd.imsc.dmw.helper.modifier.BaseCloudFieldModifier;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 导入目标字段调整预告警
 *
 */
public class FieldModifyAlerter implements IDataAlerter<ImportTargetSchemeInfoModel, String> {

    @Override
    public String dataAlert(ImportTargetSchemeInfoModel infoModel) {
        // Form id, form name and the scheme object are all required; any missing one raises
        // IllegalArgumentException rather than producing an empty alert.
        if (infoModel == null
                || StringUtils.isEmpty(infoModel.getFormId())
                || StringUtils.isEmpty(infoModel.getFormName())
                || infoModel.getSchemeInfoDyObj() == null) {
            throw new IllegalArgumentException("info model illegal!");
        }

        DynamicObject infoDyObj = infoModel.getSchemeInfoDyObj();
        DynamicObjectCollection collection = infoDyObj.getDynamicObjectCollection("entryentity");
        // A scheme with no mapping rows is treated as a broken state, not as having nothing to
        // alert.
        if (collection == null || collection.isEmpty()) {
            throw new IllegalStateException("FieldMapping is null");
        }

        StringBuilder alertFieldBuilder = new StringBuilder();
        for (DynamicObject fieldMapDy : collection) {
            String fieldKey = fieldMapDy.getString("stdfieldid");
            // The modifier lookup key joins form id and field id with a dot; for example, form "F"
            // and field "K" give "F.K".
            String modifyKey = String.format("%s.%s", infoModel.getFormId(), fieldKey);
            String fieldMsg = String.format("%s.%s", fieldMapDy.getString("stdpartname"), fieldMapDy.getString("stdfieldname"));
            if (!BaseCloudFieldModifier.isModify(modifyKey)) {
                continue;
            }
            // 仅告警未完成映射的字段（来源字段未指定页签列，或公式未填写）
            if (!((SelectValueEnum.SOURCEFIELD.getValue().equals(fieldMapDy.getString("selectvalue"))
                    && StringUtils.isEmpty(fieldMapDy.getString("sheetfield")))
                    || (SelectValueEnum.FORMULA.getValue().equals(fieldMapDy.getString("selectvalue"))
                    && StringUtils.isEmpty(fieldMapDy.getString("formuladesc"))))) {
                continue;
            }
            // Commas go only between entries, so two matches give "P1.F1,P2.F2", and no match
            // returns an empty string.
            if (StringUtils.isNotEmpty(alertFieldBuilder.toString())) {
                alertFieldBuilder.append(',');
            }
            alertFieldBuilder.append(fieldMsg);
        }
        return alertFieldBuilder.toString();
    }

    @Override
    public String alertFormat(List<String> alertMsgList) {
        if (CollectionUtils.isEmpty(alertMsgList)) {
            // An empty or null message list yields null instead of a formatted notice.
            return null;
        }
        // 以#分隔的告警信息拼接为"前者"的"后者"
        String infoMsg = alertMsgList.stream()
                .map(t -> {
                    String[] split = t.split("#");
                    // Only the first two #-separated parts are used: "A" becomes "A" in quotes,
                    // "A#B" becomes quoted A, the localized connector, then quoted B, and any
                    // further parts are dropped.
                    return split.length == 1
                            ? "\"" + split[0] + "\""
                            :
                            new StringBuilder()
                                    .append("\"").append(split[0]).append("\"")
                                    .append(ResManager.loadKDString("的", "FieldModifyAlerter_1",
                                            "imsc-dmw-platform"))
                                    .append("\"").append(split[1]).append("\"");
                })
                .collect(Collectors.joining("、"));

        return String.format(ResManager.loadKDString(
                "%1$s未指定文档内字段映射，若不映射，执行导入时系统将自动生成编码。",
                "FieldModifyAlerter_0", "imsc-dmw-platform"), infoMsg);
    }
}
