// Stand-in for the platform's toolbar item click listener, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}
