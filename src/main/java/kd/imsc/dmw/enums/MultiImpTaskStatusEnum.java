package kd.imsc.dmw.enums;

/**
 * 多对象引入任务的状态（impstatus）
 */
public enum MultiImpTaskStatusEnum {
    /** 暂存 */
    SAVE("A");

    private final String status;

    MultiImpTaskStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
