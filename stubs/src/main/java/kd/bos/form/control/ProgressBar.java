// Stand-in for the platform's progress bar control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

/**
 * While started, the client asks the server for progress on every tick (the stand-in host's tick).
 */
public class ProgressBar extends Control {

    public void addProgressListener(ProgresssListener listener) {
        listen(ProgresssListener.class, listener);
    }

    public void start() {
        record("running", Boolean.TRUE);
    }

    public void stop() {
        record("running", Boolean.FALSE);
    }

    public void setPercent(int percent) {
        record("percent", percent);
    }

    public void setPercent(int percent, String text) {
        record("percent", percent);
        record("text", text);
    }
}
