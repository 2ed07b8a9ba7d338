// Stand-in for the platform's bill operation status, written for this project's callers; not the platform itself.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
