// Stand-in for the neighbouring app's base data edit plug-in base, written for this project's callers; not that app itself.
package kd.imsc.imbd.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractImbdBdEditPlugin extends AbstractFormPlugin {
}
