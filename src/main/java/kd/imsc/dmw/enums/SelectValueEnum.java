/*
 * How a field mapping gets its value: from a source column (A) or from a formula (B).
 */
package kd.imsc.dmw.enums;

/**
 * 字段映射的取值方式（selectvalue）
 */
public enum SelectValueEnum {
    /** 取数据文件的列 */
    SOURCEFIELD("A"),
    /** 按公式计算 */
    FORMULA("B");

    private final String value;

    SelectValueEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
