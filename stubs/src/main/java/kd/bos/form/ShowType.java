// Stand-in for the platform's ways of showing a form, written for this project's callers; not the platform itself.
package kd.bos.form;

public enum ShowType {
    Default, InCurrentForm, MainNewTabPage, Modal, NonModal
}
