/*
 * Task header states, stored as the same letters A to D in impstatus.
 */
package kd.imsc.dmw.enums;

/**
 * 多对象引入任务的状态（impstatus）
 */
public enum MultiImpTaskStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 执行中 */
    EXECUTING("B"),
    /** 执行成功 */
    SUCCESS("C"),
    /** 执行失败 */
    FAIL("D");

    private final String status;

    MultiImpTaskStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
