// Stand-in for the platform's parent property of a tree base data, written for this project's callers; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The parent of a tree base data; long numbers join the numbers of the ancestors with its delimiter.
 */
public class ParentBasedataProp extends DynamicProperty {

    public String getLongNumberDLM() {
        return ".";
    }
}
