// Stand-in for the neighbouring app's template plug-in of base data lists, written for this project's callers; not that app itself.
package kd.imsc.imbd.formplugin.tpl;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class ImbdBdTplListPlugin extends AbstractListPlugin {
}
