// Stand-in for the platform's tree node check listener, written for this project's callers; not the platform itself.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent evt);
}
