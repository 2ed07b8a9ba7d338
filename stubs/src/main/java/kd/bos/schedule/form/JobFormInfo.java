// Stand-in for the platform's form-side description of a background job, written for this project's callers; not the platform itself.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/**
 * The click class runs when the user clicks the task in the background panel (TaskClientProxy.click).
 */
public class JobFormInfo {

    private String rootPageId;
    private JobInfo jobInfo;
    private String clickClassName;
    private boolean canBackground;
    private boolean canStop;
    private String caption;
    private String parentPageId;
    private CloseCallBack closeCallBack;
    private final Map<String, Object> params = new HashMap<>(8);

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    /** For reading it back from JSON. */
    public JobFormInfo() {
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The form's own params, beside the job's params. */
    public Map<String, Object> getParams() {
        return params;
    }
}
