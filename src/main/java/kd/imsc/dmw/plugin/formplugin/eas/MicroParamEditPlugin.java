/*
 * Dialog for editing a micro-service call: cloud, app, service name, method and a table of key,
 * value and name parameters. afterCreateNewData fills the form from the caller's "microParam"
 * JSON, looking up the cloud and app by number. The app picker is limited to apps of the chosen
 * cloud. Confirm builds the same JSON shape from the current values, returns it to the parent and
 * closes.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

import org.apache.commons.collections.MapUtils;

public class MicroParamEditPlugin extends ImbdDymicTplEditPlugin implements BeforeF7SelectListener {
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);

        // Registers this plugin as the F7 listener of "appid", which beforeF7Select uses to filter
        // the app list.
        FormUtil.addF7Listener(this, "appid");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String customParam = (String) getView().getFormShowParameter().getCustomParam("microParam");
        // A missing or empty "microParam" leaves the form at its defaults.
        Map<String, Object> map = (Map<String, Object>) JSONObject.parseObject(customParam, Map.class);

        if (MapUtils.isEmpty(map)) {
            return;
        }

        // The cloud and app are found by their stored numbers; when no record matches, the lookup
        // gives null and the field is set to that.
        QFilter cloudFilter = new QFilter("number", "=", map.get("cloud"));
        DynamicObject cloudObj = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizcloud", "number,name", cloudFilter.toArray());

        QFilter appFilter = new QFilter("number", "=", map.get("appid"));
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "number", appFilter.toArray());

        getModel().setValue("cloud", cloudObj);

        getModel().setValue("appid", appObj);

        getModel().setValue("servicename", map.get("servicename"));
        getModel().setValue("method", map.get("method"));

        // The entry rows are created in one batch first, so that index i in the loop addresses the
        // row built from list element i.
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("params");
        if (CollectionUtils.isNotEmpty(list)) {
            getModel().batchCreateNewEntryRow("params", list.size());
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> objectMap = list.get(i);
                // The values are set by row index on the "params" entry; for example, a list of
                // two maps fills rows 0 and 1.
                getModel().setValue("val", objectMap.get("val"), i);
                getModel().setValue("key", objectMap.get("key"), i);
                getModel().setValue("name", objectMap.get("name"), i);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String key = beforeF7SelectEvent.getProperty().getName();


        // The filter applies only when a cloud is already chosen; with no cloud, every app is
        // listed.
        if ("appid".equals(key)) {
            DynamicObject cloud = (DynamicObject) getModel().getValue("cloud");
            if (cloud != null) {
                QFilter qFilter = new QFilter("bizcloud", "=", cloud.get("id"));
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if (BTN_OK.equals(key)) {
            Map<String, Object> map = new HashMap<>(8);
            final DynamicObject dataEntity = getModel().getDataEntity();
            // The cloud and app are written back as their numbers, matching how afterCreateNewData
            // looks them up, so the result can be reopened in this dialog.
            map.put("cloud", DynamicObjectUtils.getString(dataEntity.getDynamicObject("cloud"), "number"));
            map.put("appid", DynamicObjectUtils.getString(dataEntity.getDynamicObject("appid"), "number"));
            map.put("servicename", getModel().getValue("servicename"));
            map.put("method", getModel().getValue("method"));
            final DynamicObjectCollection entryEntity = getModel().getEntryEntity("params");

            List<Map<String, Object>> list = new ArrayList<>(4);
            // Every parameter row, blank ones included, is written as a map of val, key and name
            // in the entry's order.
            for (DynamicObject entry : entryEntity) {
                Map<String, Object> entryMap = new HashMap<>(4);
                String val = entry.getString("val");
                String fieldKey = entry.getString("key");
                String name = entry.getString("name");
                entryMap.put("val", val);
                entryMap.put("key", fieldKey);
                entryMap.put("name", name);
                list.add(entryMap);
            }
            map.put("params", list);

            // The result goes back to the parent as one JSON string, in the same shape this form
            // reads from "microParam".
            getView().returnDataToParent(JSONObject.toJSONString(map));
            getView().close();
        }
    }
}
