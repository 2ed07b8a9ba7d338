// Stand-in for the platform's bill plug-in contract, written for this project's callers; not the platform itself.
package kd.bos.bill;

import kd.bos.form.plugin.IFormPlugin;

public interface IBillPlugin extends IFormPlugin {
}
