// Stand-in for the platform's picture field property, written for this project's callers; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The stand-in's entities keep their fields as standin.Prop, so no field is one of these.
 */
public class PictureProp extends DynamicProperty {
}
