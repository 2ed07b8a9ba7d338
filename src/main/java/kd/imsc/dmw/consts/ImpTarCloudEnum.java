/*
 * Lists the clouds an import target can belong to, each with a cloud code and an authorization
 * type number.
 */
package kd.imsc.dmw.consts;

/**
 * 引入对象所属云及其授权方式：0 不需授权，1 按模块授权，2 按特性分组授权
 */
public enum ImpTarCloudEnum {
    /**
     * 平台基础资料
     */
    BOS("bos", 0),
    /**
     * 人力云
     */
    HRMP(AppConst.CLOUD, 1);

    private final String code;

    /**
     * Authorization type, as listed in the enum comment: 0, 1 or 2.
     */
    private final int type;

    ImpTarCloudEnum(String code, int type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public int getType() {
        return type;
    }
}
