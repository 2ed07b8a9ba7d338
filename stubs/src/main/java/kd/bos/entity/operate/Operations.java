// Stand-in for the platform's operations of an entity, written for this project's callers; not the platform itself.
package kd.bos.entity.operate;

/**
 * Implemented by kd.bos.entity.DataEntityOperations from the entity's metadata.
 */
public abstract class Operations {

    /** The key of the entity's save operation. */
    public abstract String getSave();
}
