/*
 * Helpers used by form plugins to wire F7 listeners, refresh fields, set text, URLs and colors on
 * controls, and open a modal lookup list. Each method works through the plugin's view, calling
 * getControl or updateControlMetadata. openF7Page turns the preselected ids into selected rows and
 * opens the lookup list with a close callback on the plugin. The plugin then receives the chosen
 * rows in its close-callback handling under the callback name it passed.
 */
package kd.imsc.dmw.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 表单帮助类
 */
public class FormUtil {

    /**
     * The listener must itself be an AbstractFormPlugin, because the controls are looked up
     * through that plugin; any other type raises a localized KDBizException that names the class.
     */
    public static void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        if (!(form instanceof AbstractFormPlugin)) {
            String msg = ResManager.loadKDString("%s插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addF7Listener", "FormUtil_0", "imsc-dmw-platform", form.getClass().getSimpleName());
            throw new KDBizException(msg);
        }
        AbstractFormPlugin localForm = (AbstractFormPlugin)form;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            BasedataEdit f7 = localForm.getControl(f7Name[i]);
            // Keys that don't match a BasedataEdit control on the form are skipped without error.
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * 刷新行
     *
     * @param view
     * @param fields
     */
    public static void updateView(IFormView view, String... fields) {
        // Refreshes each named field in the order given; no names means no refresh.
        for (String field : fields) {
            view.updateView(field);
        }
    }

    /**
     * 设置label值
     *
     * @param view
     * @param labKey
     * @param value
     */
    public static void setLabValue(IFormView view, String labKey, String value) {
        Label labelnum = view.getControl(labKey);
        labelnum.setText(value);
    }

    /**
     * 设置按钮值和跳转地址
     *
     * @param view
     * @param key
     * @param value
     * @param url
     */
    public static void setButtonValueAndUrl(IFormView view, String key, String value, String url) {
        // The URL is set on the control directly, while the caption is changed through control
        // metadata under the key text, wrapped in a LocaleString.
        Button button = view.getControl(key);
        button.setUrl(url);
        Map<String, Object> map = new HashMap<>(4);
        map.put("text", new LocaleString(value));
        view.updateControlMetadata(key, map);
    }

    /**
     * 设置label样式
     *
     * @param view
     * @param key
     * @param value
     * @param bgColor 背景色
     * @param fgColor 前景色（字体颜色）
     */
    public static void setLabelStyle(IFormView view, String key, String value, String bgColor, String fgColor) {
        Label label = view.getControl(key);
        label.setText(value);
        Map<String, Object> map = new HashMap<>(4);
        // The colors are sent as control metadata under the keys bc (background) and fc (font);
        // the label text is set first, on the control itself.
        map.put("bc", bgColor);
        map.put("fc", fgColor);
        view.updateControlMetadata(key, map);
    }

    /**
     * 打开F7的单据或者列表页
     *
     * @param form           主单插件，因为需要设置回调
     * @param entityName     单据实体id，列表页则对应的业务对象
     * @param formId         单据id，列表页则对应的列表id
     * @param callBackName   回调方法
     * @param selectedIds     选中的行id
     * @param isMultiSelect 是否为多选
     */
    public static void openF7Page(AbstractFormPlugin form, String entityName, String formId, String callBackName, List<Object> selectedIds, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object selectedId : selectedIds) {
            // Only a Long zero is skipped here, because Long.equals is false for an Integer 0, so
            // an Integer 0 is still added as a row.
            if (selectedId == null || selectedId.equals(0L)) {
                continue;
            }
            if (selectedId instanceof String) {
                if (StringUtils.isNotEmpty((String)selectedId)) {
                    // Non-empty string ids are parsed as Long, so "123" becomes row id 123L; a
                    // non-numeric string throws NumberFormatException.
                    rows.add(new ListSelectedRow(Long.valueOf((String)selectedId)));
                }
            }
            else {
                rows.add(new ListSelectedRow(selectedId));
            }
        }
        parameter.setListSelectedRowCollection(rows);
        parameter.setBillFormId(entityName);
        // Opens as a lookup with the given ids preselected; the list is modal, 1000 wide and 550
        // high, and its result returns through the close callback on form.
        parameter.setLookUp(true);
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(form, callBackName));
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("550");
        inlineStyleCss.setWidth("1000");
        parameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        form.getView().showForm(parameter);
    }
}
