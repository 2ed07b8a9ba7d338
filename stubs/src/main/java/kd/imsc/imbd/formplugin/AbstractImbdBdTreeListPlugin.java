// Stand-in for the neighbouring app's base data tree list plug-in base, written for this project's callers; not that app itself.
package kd.imsc.imbd.formplugin;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public abstract class AbstractImbdBdTreeListPlugin extends AbstractTreeListPlugin {
}
