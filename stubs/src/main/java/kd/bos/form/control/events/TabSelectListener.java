// Stand-in for the platform's tab select listener, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

public interface TabSelectListener {

    default void tabSelected(TabSelectEvent evt) {
    }
}
