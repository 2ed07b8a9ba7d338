// Stand-in for the platform's bill view, written for this project's callers; not the platform itself.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
