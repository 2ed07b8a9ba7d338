/*
 * Result codes for one imported object, from 200 for success to the failure codes listed below.
 */
package kd.imsc.dmw.enums;

/**
 * 单个引入对象的执行结果码
 */
public enum ImpFailCodeEnum {
    /** 成功 */
    SUCCESS(200),
    /** 参数错误 */
    PARAMS(1001),
    /** 无权限 */
    NO_PERMISSION(2001),
    /** 模板转换失败 */
    CONVERT(3001),
    /** 文件下载失败 */
    DOWWLOADFAIL(4001),
    /** 引入失败 */
    IMPFAIL(5000);

    /**
     * The numeric code, kept separate from the constant name.
     */
    private final int code;

    ImpFailCodeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
