package kd.imsc.dmw.common.pagemodel;

/**
 * 数据收集项目（dmw_project_all）的字段路径
 */
public class DmwProjectAll {

    private DmwProjectAll() {
    }

    /** 分录 entryentity 的 id */
    public static final String E_entryentity_id = "entryentity.id";
}
