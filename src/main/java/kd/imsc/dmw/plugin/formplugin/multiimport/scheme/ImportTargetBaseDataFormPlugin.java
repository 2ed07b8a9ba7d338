/*
 * Keeps the mulreplacefield combo in step with the chosen target. Its items are the standard
 * fields of the form in target_formid, and it is shown only when importway has a value other than
 * "new". afterBindData sets both the items and the visibility when the form loads, and
 * propertyChanged sets them again when entitymeta or importway changes. The field's value is
 * cleared whenever the parent entity changes or the way becomes "new", so a match field chosen
 * earlier is not kept.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.multiimport.model.FieldMappingModel;
import kd.imsc.dmw.helper.TemplateMappingHelper;

public class ImportTargetBaseDataFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ImportTargetBaseDataFormPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化，修改操作关联字段下拉列表
        initKeyFieldComboItems();
        //修改或者空重(非新增)的情况下才允许指定更新的匹配字段
        String importWay = (String) this.getModel().getValue("importway");
        // For example, an importway of null, empty or "new" hides the field, and any other value
        // shows it.
        this.getView().setVisible(!"new".equals(importWay) && !StringUtils.isEmpty(importWay), "mulreplacefield");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        logger.info("propertyChanged {}", fieldName);
        ChangeData[] changeSet = e.getChangeSet();
        // An event with no changes is ignored.
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }

        // Only the first change is read, and its new value is used only for importway.
        ChangeData changeData = changeSet[0];
        if ("entitymeta".equals(fieldName)) {
            // 切换父实体
            clearKeyFieldValue();
            initKeyFieldComboItems();
        } else if ("importway".equals(fieldName)) {
            String newValue = (String)changeData.getNewValue();
            // This follows the same rule as afterBindData, and also clears any chosen value when
            // the field is hidden.
            if ("new".equals(newValue) || StringUtils.isEmpty(newValue)){
                clearKeyFieldValue();
                this.getView().setVisible(Boolean.FALSE, "mulreplacefield");
            }else{
                this.getView().setVisible(Boolean.TRUE, "mulreplacefield");
            }
        }
    }

    private void initKeyFieldComboItems() {
        String formId =  (String) this.getModel().getValue("target_formid");
        if (StringUtils.isEmpty(formId)) {
            final ComboEdit control = this.getControl("mulreplacefield");
            // Null items empty the dropdown when no target form is set.
            control.setComboItems(null);
            return;
        }
        List<FieldMappingModel> fieldList = TemplateMappingHelper.getFormFieldsMapping(formId);
        if (CollectionUtils.isEmpty(fieldList)) {
            final ComboEdit control = this.getControl("mulreplacefield");
            control.setComboItems(null);
            return;
        }
        // Each item shows the field name and stores the field id, in the order the helper returns
        // them.
        List<ComboItem> itemList = fieldList.stream()
                .map(field -> new ComboItem(new LocaleString(field.getStdFieldName()), field.getStdFieldId()))
                .collect(Collectors.toList());
        final ComboEdit control = this.getControl("mulreplacefield");
        control.setComboItems(itemList);
    }

    private void clearKeyFieldValue() {
        this.getModel().setValue("mulreplacefield", null);
    }

}
