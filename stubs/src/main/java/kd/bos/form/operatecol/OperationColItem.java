// Stand-in for the platform's item of a list operation column, written for this project's callers; not the platform itself.
package kd.bos.form.operatecol;

public class OperationColItem {

    private final String operationKey;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
