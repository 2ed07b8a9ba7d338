/*
 * Prepares the entry rows of a multi-import scheme for display and gives subclasses helpers to
 * read values. After data binding, each row of entryentity gets derived fields. The id in
 * replacekeyfield is turned into a name stored in replacekeyword, using the row's bill entity
 * target form id. A comma-separated sourcesheet is shown space-separated in sourcesheetview. The
 * model's changed flag is then cleared, so these derived values do not count as edits.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.EntryObjectFieldModel;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;

public class MultiImpBaseSchemeTplEdit extends AbstractFormPlugin implements IBillPlugin {

    /**
     * Maps each entry field holding an id to the field that receives its display name. Adding a
     * pair here makes setEntryObjectPropName fill that field too.
     */
    private static final Map<String, String> ENTRY_FIELDS_ID_NAMES;

    static {
        ENTRY_FIELDS_ID_NAMES = new HashMap<>();
        ENTRY_FIELDS_ID_NAMES.put("replacekeyfield", "replacekeyword");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEntryObjectPropName();
        // The values set while filling rows mark the model as changed, so the flag is reset to
        // keep them from being treated as unsaved edits.
        this.getModel().setDataChanged(false);
    }

    protected void setEntryObjectPropName() {
        DynamicObjectCollection entryEntity = this.getModel()
                .getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity) {
            this.setEntryObjectPropName(entry);
            this.setEntrySourceSheet(entry);
        }
        // Refreshes the grid so that values set directly on the row objects appear.
        this.getView().updateView("entryentity");
    }

    protected void setEntryObjectPropName(DynamicObject taskEntry) {
        // New models are built for every row because each one holds that row's id value.
        List<EntryObjectFieldModel> entryObjectFields = ENTRY_FIELDS_ID_NAMES.entrySet()
                .stream()
                .map(f -> new EntryObjectFieldModel(f.getKey(), f.getValue()))
                .collect(Collectors.toList());
        DynamicObject srcBillEntity = taskEntry
                .getDynamicObject("billentity");
        // A row without a bill entity passes a null form id to the helper.
        String billEntityNumber = srcBillEntity == null ? null
                : srcBillEntity.getString("target_formid");
        entryObjectFields.forEach(f -> {
            f.setIdValue(taskEntry.getString(f.getIdKey()));
        });
        // The helper receives the form id and the models with their ids set. The name values it
        // leaves on the models are then copied into the row's name fields.
        MultiImpSchemeHelper.setPropFullCaption(billEntityNumber, entryObjectFields);
        for (EntryObjectFieldModel entryField : entryObjectFields) {
            taskEntry.set(entryField.getNameKey(), entryField.getNameValue());
        }
    }

    protected void setEntrySourceSheet(DynamicObject taskEntry) {
        String sourceSheet = taskEntry.getString("sourcesheet");
        // Example: "Sheet1,Sheet2," becomes "Sheet1 Sheet2 " and then "Sheet1 Sheet2" after
        // trimming. A value without a comma leaves sourcesheetview untouched.
        if (StringUtils.isNotEmpty(sourceSheet) && sourceSheet.contains(",")) {
            sourceSheet = sourceSheet.replaceAll(",", " ");
            sourceSheet = sourceSheet.trim();
            taskEntry.set("sourcesheetview", sourceSheet);
        }
    }

    protected DynamicObject getCurrentRowEntry() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Returns null when no row is selected, which gives a negative index, or when the index is
        // beyond the rows.
        if (currentRowIndex >= 0 && currentRowIndex < entryEntity.size()) {
            return entryEntity.get(currentRowIndex);
        } else {
            return null;
        }
    }

    public String getStringValue(String key) {
        return this.getStringValue(key, -1);
    }

    public String getStringValue(String key, int i) {
        // A negative row index reads the field outside of any entry row
        Object value = i >= 0 ? this.getValue(key, i) : this.getValue(key);
        // A plain string is returned as is and a locale string gives its current-locale value. Any
        // other type yields null rather than a toString result.
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return (String) value;
        } else {
            return value instanceof ILocaleString
                    ? ((ILocaleString) value).getLocaleValue()
                    : null;
        }
    }

    public Object getValue(String key, int i) {
        return this.getModel().getValue(key, i);
    }

    public Object getValue(String key) {
        return this.getModel().getValue(key);
    }
}
