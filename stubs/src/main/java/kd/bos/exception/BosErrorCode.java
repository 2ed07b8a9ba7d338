// Stand-in for the platform's error codes, written for this project's callers; not the platform itself.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");
}
