/*
 * Entry execution states, stored as the letters A to D in execstatus.
 */
package kd.imsc.dmw.enums;

/**
 * 多对象引入任务分录的执行状态（entryentity.execstatus）
 */
public enum MultiImpTaskEntryStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 执行中 */
    EXECUTING("B"),
    /** 执行成功 */
    SUCCESS("C"),
    /** 执行失败 */
    FAIL("D");

    /**
     * The stored letter; compare with getStatus() rather than the constant name.
     */
    private final String status;

    MultiImpTaskEntryStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
