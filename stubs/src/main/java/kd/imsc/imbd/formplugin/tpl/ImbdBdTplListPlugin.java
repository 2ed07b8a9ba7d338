// Stand-in for the neighbouring app's template plug-in of base data lists, written for this project's callers; not that app itself.
package kd.imsc.imbd.formplugin.tpl;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class ImbdBdTplListPlugin extends AbstractListPlugin {

    /** The primary keys of the rows picked in the list. */
    protected Object[] getSelectIds() {
        return getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
