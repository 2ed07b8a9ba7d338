// Stand-in for the platform's state of the import start page, written for this project's callers; not the platform itself.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;

/**
 * The page's import choices (type, match fields and who locks them), kept for the page while it is open; a new page
 * starts with the type "new".
 */
public class ImportStartData {

    private static final Map<IFormView, ImportStartData> PAGES = new WeakHashMap<>();

    private final ImportCustomParamData customParamData;
    private final List<ComboItem> keyfieldItems = new ArrayList<>();
    private final Set<String> lockKeys = new HashSet<>();
    private ImportStartTypeEnum importTypeEnum = ImportStartTypeEnum.NEW;
    private ImportStartFieldControlEnum fieldControl = ImportStartFieldControlEnum.FORM_BUSINESS;
    private String keyfields;
    private String keyfieldsFromBillParam;

    private ImportStartData(IFormView view) {
        customParamData = new ImportCustomParamData(view.getFormShowParameter());
    }

    /** Hands the page's state to the consumer. */
    public static void getInstance(AbstractFormPlugin plugin, Consumer<ImportStartData> consumer) {
        ImportStartData data;
        synchronized (PAGES) {
            data = PAGES.computeIfAbsent(plugin.getView(), ImportStartData::new);
        }
        consumer.accept(data);
    }

    public ImportCustomParamData getCustomParamData() {
        return customParamData;
    }

    public List<ComboItem> getKeyfieldItems() {
        return keyfieldItems;
    }

    public Set<String> getLockKeys() {
        return lockKeys;
    }

    public ImportStartTypeEnum getImportTypeEnum() {
        return importTypeEnum;
    }

    public void setImportTypeEnum(ImportStartTypeEnum importTypeEnum) {
        this.importTypeEnum = importTypeEnum;
    }

    public ImportStartFieldControlEnum getFieldControl() {
        return fieldControl;
    }

    public void setFieldControl(ImportStartFieldControlEnum fieldControl) {
        this.fieldControl = fieldControl;
    }

    public String getKeyfields() {
        return keyfields;
    }

    public void setKeyfields(String keyfields) {
        this.keyfields = keyfields;
    }

    public String getKeyfieldsFromBillParam() {
        return keyfieldsFromBillParam;
    }

    public void setKeyfieldsFromBillParam(String keyfieldsFromBillParam) {
        this.keyfieldsFromBillParam = keyfieldsFromBillParam;
    }

    /** Who decides the match fields: the bill's parameter or the business. */
    public enum ImportStartFieldControlEnum {
        FORM_BILLPARAM, FORM_BUSINESS
    }

    /** The import types and their codes. */
    public enum ImportStartTypeEnum {
        NEW("new"), OVERRIDE("override"), OVERRIDENEW("overridenew");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /** The type of the code; "new" for an unknown one. */
        public static ImportStartTypeEnum getEnum(String type) {
            for (ImportStartTypeEnum e : values()) {
                if (e.type.equals(type)) {
                    return e;
                }
            }
            return NEW;
        }
    }
}
