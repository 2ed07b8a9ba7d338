// Stand-in for the neighbouring app's operation plug-in base, written for this project's callers; not that app itself.
package kd.imsc.imbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractImbdOp extends AbstractOperationServicePlugIn {
}
