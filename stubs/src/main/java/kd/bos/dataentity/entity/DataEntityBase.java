// Stand-in for the platform's data entity base, written for this project's callers; not the platform itself.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    /** The primary key ("id"), null for a type without one. */
    public abstract Object getPkValue();
}
