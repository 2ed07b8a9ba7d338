/*
 * Carries an import scheme's basic data for export. The target form ids come from the scheme's
 * multi-select basedata, and toSchemeJson converts the whole bean to a fastjson object through its
 * getters.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入方案基本信息（导出方案文件的"b"部分）；目标对象以其表单编码列在 target 中
 */
public class ViewSchemeBaseInfoModel {

    private String number;

    private String name;

    /**
     * Starts empty, so a bean never given targets serializes as an empty list, not null.
     */
    private List<String> target = new ArrayList<>();

    private String useStatus;

    private String share;

    private String desc;

    private String templateInfo;

    private Map<String, Object> attachMap;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so callers' changes alter this object.
     */
    public List<String> getTarget() {
        return target;
    }

    /**
     * 由方案的多选基础资料 tarmeta 取各目标对象的表单编码
     */
    public void setTargetObjs(Object targetObjs) {
        // Replaces rather than appends. Input that is not a List leaves the list empty. For
        // example, three rows with one lacking fbasedataid give two form ids.
        target = new ArrayList<>();
        if (targetObjs instanceof List) {
            for (Object row : (List<?>) targetObjs) {
                // Each row must be a DynamicObject; any other element type throws
                // ClassCastException.
                DynamicObject targetObj = ((DynamicObject) row).getDynamicObject("fbasedataid");
                if (targetObj != null) {
                    target.add(targetObj.getString("target_formid"));
                }
            }
        }
    }

    public String getUseStatus() {
        return useStatus;
    }

    public void setUseStatus(String useStatus) {
        this.useStatus = useStatus;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTemplateInfo() {
        return templateInfo;
    }

    public void setTemplateInfo(String templateInfo) {
        this.templateInfo = templateInfo;
    }

    public Map<String, Object> getAttachMap() {
        return attachMap;
    }

    public void setAttachMap(Map<String, Object> attachMap) {
        this.attachMap = attachMap;
    }

    /**
     * fastjson reads the getters, so the keys are number, name, target, useStatus, share, desc,
     * templateInfo and attachMap.
     */
    public JSONObject toSchemeJson() {
        return (JSONObject) JSON.toJSON(this);
    }
}
