// Stand-in for the platform's background job description, written for this project's callers; not the platform itself.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * The task class named here is created and run by the host with the params as they were put (types kept).
 */
public class JobInfo {

    private String appId;
    private String name;
    private JobType jobType;
    private Lang runByLang;
    private long runByUserId;
    private long runByOrgId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>(8);

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @SuppressWarnings("unchecked")
    public void setParams(Map<String, ?> params) {
        this.params = (Map<String, Object>) params;
    }
}
