/*
 * Backs a field picker dialog. When data is bound, it fills the fieldsentry grid with the standard
 * fields of the entity passed as entity_number, sorted by order, and then preselects the rows
 * whose keys appear in the comma-separated entity_fields parameter. On return, it joins the keys
 * of the selected rows with commas, hands that string back to the parent and closes. Preselection
 * and return both work from row positions in the grid that bindFieldsByEntityNumber fills, so
 * those positions must stay as they were bound.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.property.AbstractPropertyPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.FieldMappingModel;
import kd.imsc.dmw.helper.TemplateMappingHelper;

/**
 * 数据引用，选择领域模型字段
 */
public class EntityFieldsSelectPlugin extends AbstractPropertyPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter param = this.getView().getFormShowParameter();
        if (param == null) {
            return;
        }
        String entityNumber = (String)param.getCustomParams().get("entity_number");
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        // The rows must exist before preselection, because selection matches against the field_key
        // values written by this call.
        this.bindFieldsByEntityNumber(entityNumber);

        String entityFields = (String)param.getCustomParams().get("entity_fields");
        if (StringUtils.isNotEmpty(entityFields)) {
            // 选中已选择的字段
            this.setEntryRowSelected(entityFields.split(","));
        }
    }

    private void bindFieldsByEntityNumber(String entityNumber) {
        DynamicObjectCollection fieldsEntry = this.getModel().getEntryEntity("fieldsentry");
        // Clearing first makes a rebind replace the rows rather than append to them; if no
        // mappings come back, the grid stays empty.
        fieldsEntry.clear();

        List<FieldMappingModel> formFieldsMapping = TemplateMappingHelper.getFormFieldsMapping(entityNumber);
        if (CollectionUtils.isEmpty(formFieldsMapping)) {
            return;
        }
        // 按序号排序
        formFieldsMapping = formFieldsMapping.stream()
                .sorted(Comparator.comparingInt(FieldMappingModel::getOrder))
                .collect(Collectors.toList());
        for (FieldMappingModel field : formFieldsMapping) {
            DynamicObject entry = fieldsEntry.addNew();
            entry.set("field_key", field.getStdFieldId());
            entry.set("field_name", field.getStdFieldName());
        }
        this.getView().updateView("fieldsentry");
    }

    private void setEntryRowSelected(String[] selectedFields) {
        EntryGrid eg = this.getControl("fieldsentry");
        int entryRowCount = this.getModel().getEntryRowCount("fieldsentry");
        if (entryRowCount <= 0) {
            return;
        }
        List<String> selectedFieldsList = Arrays.asList(selectedFields);
        DynamicObjectCollection entryFields = this.getModel().getEntryEntity("fieldsentry");
        // Each matching row is mapped to its position in the collection. For example, the key "b"
        // over rows [a,b,c] gives [1]. Keys that are not in the grid are ignored.
        final int[] selectedRows = entryFields.stream()
                .filter(f -> selectedFieldsList.contains(f.getString("field_key")))
                .mapToInt(entryFields::indexOf)
                .toArray();
        eg.selectRows(selectedRows, -1);
    }

    @Override
    protected void returnData() {
        super.returnData();

        // The result stays an empty string when no row is selected; the stream below yields null
        // only if no selected index matches a row.
        String fieldKeys = "";
        EntryGrid eg = this.getControl("fieldsentry");
        int[] selectRows = eg.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fieldsentry");
            // Rows are kept in grid order, not in selection order, and joined in pairs. For
            // example, selecting rows 2 and 0 over the keys [a,b,c] gives "a,c".
            fieldKeys = entryEntity.stream().filter(e -> Arrays.stream(selectRows).anyMatch(i -> entryEntity.indexOf(e) == i))
                    .map(e -> e.getString("field_key"))
                    .reduce((k1, k2) -> String.join(",", k1, k2))
                    .orElse(null);
        }
        this.getView().returnDataToParent(fieldKeys);
        // 记得关闭属性选择框
        this.getView().close();
    }

}
