// Stand-in for the platform's multi-language text, written for this project's callers; not the platform itself.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
