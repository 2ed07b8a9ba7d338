// Stand-in for the platform's listener before an F7 list opens, written for this project's callers; not the platform itself.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    default void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
