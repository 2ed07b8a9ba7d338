// Stand-in for the platform's tree node click listener, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
