// Stand-in for the platform's list row-format listener, written for this project's callers; not the platform itself.
package kd.bos.list;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
