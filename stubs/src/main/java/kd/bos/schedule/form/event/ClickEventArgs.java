// Stand-in for the platform's event of a click on a background task, written for this project's callers; not the platform itself.
package kd.bos.schedule.form.event;

public class ClickEventArgs {

    private boolean clearTask;

    /** Whether the task leaves the background panel after this click. */
    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
