// Stand-in for the platform's message box kinds, written for this project's callers; not the platform itself.
package kd.bos.form;

public enum MessageTypes {
    Default
}
