// Stand-in for the platform's data set row, written for this project's callers; not the platform itself.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    Long getLong(String field);

    String getString(String field);
}
