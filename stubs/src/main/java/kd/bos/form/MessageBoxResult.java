// Stand-in for the platform's message box answers, written for this project's callers; not the platform itself.
package kd.bos.form;

/**
 * OK answers as Yes, Cancel as Cancel; the value keys a button's caption.
 */
public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
