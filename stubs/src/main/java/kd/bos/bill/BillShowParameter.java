// Stand-in for the platform's parameter for showing a bill, written for this project's callers; not the platform itself.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * The form id is the entity; with a primary key the bill is loaded, without one it is new.
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** A bill shown by its primary key with no status given opens for editing. */
    @Override
    public OperationStatus getStatus() {
        return status == null && pkId != null ? OperationStatus.EDIT : super.getStatus();
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
