// Stand-in for the platform's list operation column, written for this project's callers; not the platform itself.
package kd.bos.list.column;

public class ListOperationColumnDesc {

    private final String key;

    public ListOperationColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
