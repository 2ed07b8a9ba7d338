// Stand-in for the platform's entry grid data, written for this project's callers; not the platform itself.
package kd.bos.form.control;

/**
 * The rows an entry grid shows: all its rows (the stand-in does not page them).
 */
public class EntryData {

    private final int endIndex;

    public EntryData(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
