// Stand-in for the platform's base-data field contract, written for this project's callers; not the platform itself.
package kd.bos.entity.property;

public interface IBasedataField {

    String getBaseEntityId();
}
