/*
 * Turns a list of column definitions into three matching pieces of a dynamic entry: layout columns
 * on an EntryAp keyed entryentity, text properties registered on the entry type, and a TextEdit
 * control per column supplied during the control lookup event. All three use fieldKey as the key,
 * so the same list must be passed to each step.
 */
package kd.imsc.dmw.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

/**
 * 分录动态字段工具：按列定义构建分录的列、实体属性和字段编辑控件
 * <p>
 * 列定义的键：fieldKey 字段标识，fieldCaption 字段名称，groupFieldKey/groupFieldName 所属分组（只用于展示）。
 * 三处（列、属性、控件）由同一份列定义生成，必须保持一致。
 */
public class EntryDynamicFieldUtil {

    private static final String ENTRY_KEY = "entryentity";
    private static final String FIELD_KEY = "fieldKey";
    private static final String FIELD_CAPTION = "fieldCaption";

    private EntryDynamicFieldUtil() {
    }

    /**
     * 构建动态列的分录元数据，每个列定义一个文本列
     *
     * @param fields 列定义
     * @return 分录元数据
     */
    public static EntryAp createDynamicEntryAp(List<Map<String, Object>> fields) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTRY_KEY);
        // One EntryFieldAp per definition, in list order; the key and caption values must be
        // Strings.
        for (Map<String, Object> field : fields) {
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setKey((String) field.get(FIELD_KEY));
            fieldAp.setName(new LocaleString((String) field.get(FIELD_CAPTION)));
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }

    /**
     * 在分录实体上注册动态列对应的文本属性
     *
     * @param entryType 分录实体
     * @param fields 列定义
     */
    public static void registDynamicProps(EntryType entryType, List<Map<String, Object>> fields) {
        for (Map<String, Object> field : fields) {
            TextProp prop = new TextProp();
            // The property name equals the column key set in createDynamicEntryAp.
            prop.setName((String) field.get(FIELD_KEY));
            prop.setDisplayName(new LocaleString((String) field.get(FIELD_CAPTION)));
            entryType.registerSimpleProperty(prop);
        }
    }

    /**
     * 为动态列提供字段编辑控件（只处理本列的控件请求）
     *
     * @param entryKey 分录标识
     * @param field 列定义
     * @param e 获取控件事件
     * @param view 当前视图
     */
    public static void buildFieldEdit(String entryKey, Map<String, Object> field, OnGetControlArgs e, IFormView view) {
        String fieldKey = (String) field.get(FIELD_KEY);
        // Returns without setting a control for other keys, so a caller can invoke this once per
        // definition for the same event. A definition without fieldKey throws NullPointerException
        // here.
        if (!fieldKey.equals(e.getKey())) {
            return;
        }
        TextEdit edit = new TextEdit();
        edit.setKey(fieldKey);
        edit.setView(view);
        e.setControl(edit);
    }
}
