/*
 * Orders the check-item list by migration module sort number, then migration object sort number,
 * then item number.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.bos.form.events.SetFilterEvent;
import kd.imsc.imbd.formplugin.AbstractImbdBillListPlugin;

/**
 * 迁移检查项检查项列表界面
 */
public class CheckItemListPlugin extends AbstractImbdBillListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.setOrderBy("migrationmodule.sortnum,migrationobject.sortnum,number");
	}

}
