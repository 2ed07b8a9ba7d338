/*
 * Carries the outcome of one check item between the check and repair steps: a status code, a
 * message, the failing ids on each side and a free map of parameters for repair plugins. Status
 * "A" means passed and "B" means failed. isSuccess compares only against "A", so any other status,
 * including null, counts as a failure.
 */
package kd.imsc.dmw.engine.eas.core.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckItemLog {
    private String status;

    private String validateInfo;
    private List<Object> xhNoPassIds;
    private String xhEntityName;
    private String easTableName;
    /**
     * Starts as an empty map, so the getter returns non-null unless a setter replaces it with
     * null.
     */
    private Map<String, List<Object>> errorEasIds = new HashMap<>(16);
    /**
     * Null unless set; the main account book repair treats a null map as a failure.
     */
    private Map<String, Object> paramMap;

    public CheckItemLog(boolean isSuccess) {
        if (isSuccess) {
            this.status = "A";
        } else {
            this.status = "B";
        }
    }

    /**
     * Leaves status null, which isSuccess treats as failed.
     */
    public CheckItemLog() {

    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public CheckItemLog(boolean isSuccess, String validateInfo) {
        this(isSuccess);
        this.validateInfo = validateInfo;
    }

    public Map<String, List<Object>> getErrorEasIds() {
        return errorEasIds;
    }

    public void setErrorEasIds(Map<String, List<Object>> errorEasIds) {
        this.errorEasIds = errorEasIds;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns an empty string in place of null, unlike getSubValidateInfo, which passes null
     * through.
     */
    public String getValidateInfo() {
        return validateInfo == null ?
                "" : validateInfo;
    }


    public boolean isSuccess() {
        return "A".equals(this.status);
    }

    /**
     * Shortens the message for display: a 60-character message becomes its first 50 characters
     * plus "...", making 53 characters, while 50 or fewer come back unchanged.
     */
    public String getSubValidateInfo() {
        if (this.validateInfo == null) {
            return null;
        }
        if (this.validateInfo.length() > 50) {
            return this.validateInfo.substring(0, 50) + "...";
        }
        return this.validateInfo;
    }

    public void setValidateInfo(String validateInfo) {
        this.validateInfo = validateInfo;
    }

    public List<Object> getXhNoPassIds() {
        return xhNoPassIds;
    }

    public void setXhNoPassIds(List<Object> xhNoPassIds) {
        this.xhNoPassIds = xhNoPassIds;
    }

    public String getXhEntityName() {
        return xhEntityName;
    }

    public void setXhEntityName(String xhEntityName) {
        this.xhEntityName = xhEntityName;
    }

    public String getEasTableName() {
        return easTableName;
    }

    public void setEasTableName(String easTableName) {
        this.easTableName = easTableName;
    }
}
