// Stand-in for the platform's form control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

public class Control {
}
