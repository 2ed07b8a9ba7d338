// Stand-in for the platform's runtime metadata kinds, written for this project's callers; not the platform itself.
package kd.bos.entity;

public enum RuntimeMetaType {
    NetCtrlOperate
}
