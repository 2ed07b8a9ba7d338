// Stand-in for the platform's message box buttons, written for this project's callers; not the platform itself.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
