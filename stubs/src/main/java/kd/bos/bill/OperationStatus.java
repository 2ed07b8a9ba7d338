// Stand-in for the platform's form status, written for this project's callers; not the platform itself.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
