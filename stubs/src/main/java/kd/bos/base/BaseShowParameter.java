// Stand-in for the platform's parameter for showing a basedata form, written for this project's callers; not the platform itself.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
