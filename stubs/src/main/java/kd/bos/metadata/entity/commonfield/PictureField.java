// Stand-in for the platform's field metadata of this kind, written for this project's callers; not the platform itself.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<Object> {
}
