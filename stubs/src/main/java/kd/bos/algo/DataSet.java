// Stand-in for the platform's data set (rows of a query), written for this project's callers; not the platform itself.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    void close();
}
