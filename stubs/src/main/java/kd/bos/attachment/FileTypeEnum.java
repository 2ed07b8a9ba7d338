// Stand-in for the platform's kinds of uploaded files, written for this project's callers; not the platform itself.
package kd.bos.attachment;

public enum FileTypeEnum {
    ATTACHMENT, IMAGE
}
