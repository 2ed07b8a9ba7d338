// Stand-in for the platform's progress listener, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

public interface ProgresssListener {

    default void onProgress(ProgressEvent evt) {
    }
}
