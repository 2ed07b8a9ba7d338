// Stand-in for the platform's label control, written for this project's callers; not the platform itself.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        record("text", text);
    }
}
