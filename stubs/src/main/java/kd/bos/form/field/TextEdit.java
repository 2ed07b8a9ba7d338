// Stand-in for the platform's text field editor, written for this project's callers; not the platform itself.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    public void setMustInput(boolean mustInput) {
        record("mustInput", mustInput);
    }
}
