/*
 * Lists the ways a found problem can be handled. Each constant carries a one-letter code and a
 * MultiLangEnumBridge that gives its localized label. of() turns a stored code back into the
 * constant.
 */
package kd.imsc.dmw.consts;

/**
 * 修复方式
 */
public enum DealMethodEnum {
    /**
     * 在EAS中手工修复
     */
    MANUAL_REPAIR("A", new MultiLangEnumBridge("在EAS中手工修复", "DealMethodEnum_0", "imsc-dmw-platform")),
    /**
     * 迁移前在星瀚中处理
     */
    MIGRATE_AFTER("B", new MultiLangEnumBridge("迁移前在星瀚中处理", "DealMethodEnum_1", "imsc-dmw-platform")),
    /**
     * 迁移后在星瀚中处理
     */
    MIGRATE_BEFORE("C", new MultiLangEnumBridge("迁移后在星瀚中处理", "DealMethodEnum_2", "imsc-dmw-platform")),
    /**
     * 无法修复，禁止迁移
     */
    MIGRATE_FORBID("D", new MultiLangEnumBridge("无法修复，禁止迁移", "DealMethodEnum_3", "imsc-dmw-platform")),
    /**
     * 提示，无需处理
     */
    NO_HANDLE("E", new MultiLangEnumBridge("提示，无需处理", "DealMethodEnum_4", "imsc-dmw-platform")),
    /**
     * 无法自动检测，需用户在EAS自查
     */
    CANNOT_AUTO_CHECK("F",new MultiLangEnumBridge("无法自动检测，需用户在EAS自查", "DealMethodEnum_5", "imsc-dmw-platform")),
    /**
     * 其他
     */
    OTHER("H",new MultiLangEnumBridge("其他", "DealMethodEnum_6", "imsc-dmw-platform"));

    /**
     * The code is the value stored and matched by of(); name is a bridge whose text is loaded only
     * when getName is called.
     */
    private String code;
    private MultiLangEnumBridge name;

    DealMethodEnum(String code, MultiLangEnumBridge name){
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Scans values() in order with equalsIgnoreCase, so "a" returns MANUAL_REPAIR. A null or
     * unknown code, such as "G" (the codes jump from F to H), returns null, so callers must check
     * for it.
     */
    public static DealMethodEnum of(String code){
        DealMethodEnum[] enums = DealMethodEnum.values();
        for(DealMethodEnum anEnum:enums){
            if(anEnum.getCode().equalsIgnoreCase(code)){
                return anEnum;
            }
        }
        return null;
    }
}
