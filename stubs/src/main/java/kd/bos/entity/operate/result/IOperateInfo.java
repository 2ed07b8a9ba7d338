// Stand-in for the platform's operation message, written for this project's callers; not the platform itself.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    /** The primary key of the data entity the message is about, or null. */
    Object getPkValue();
}
