// Stand-in for the neighbouring app's bill list plug-in base, written for this project's callers; not that app itself.
package kd.imsc.imbd.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractImbdBillListPlugin extends AbstractListPlugin {
}
