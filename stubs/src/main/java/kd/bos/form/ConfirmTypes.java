// Stand-in for the platform's confirm kinds, written for this project's callers; not the platform itself.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save
}
