// Stand-in for the platform's entry row click listener, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
