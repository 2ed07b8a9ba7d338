// Stand-in for the platform's field editor control, written for this project's callers; not the platform itself.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
