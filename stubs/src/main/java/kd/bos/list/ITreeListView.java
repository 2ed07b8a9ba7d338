// Stand-in for the platform's tree list view, written for this project's callers; not the platform itself.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {

    TreeView getTreeView();
}
