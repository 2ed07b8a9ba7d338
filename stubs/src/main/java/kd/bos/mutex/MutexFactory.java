// Stand-in for the platform's lock service factory, written for this project's callers; not the platform itself.
package kd.bos.mutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return DataMutex.create();
    }
}
