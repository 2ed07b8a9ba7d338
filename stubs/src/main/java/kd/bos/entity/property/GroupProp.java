// Stand-in for the platform's group property, written for this project's callers; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class GroupProp extends DynamicProperty {
}
