// Stand-in for the platform's parameter for showing a bill, written for this project's callers; not the platform itself.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    /** The record the bill opens with. */
    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
