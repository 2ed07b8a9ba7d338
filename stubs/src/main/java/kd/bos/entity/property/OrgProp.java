// Stand-in for the platform's organisation property, written for this project's callers; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrgProp extends DynamicProperty {

    /** The organisation function the field is restricted to ("01": legal entity). */
    public String getOrgFunc() {
        return null;
    }
}
