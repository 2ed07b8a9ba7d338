/*
 * Read-only view of a finished or running import job: its status code, message and per-form
 * results.
 */
package kd.imsc.dmw.engine.multiimport.result;

import java.util.Map;

/**
 * 多实体导入后台任务的整体结果（任务自定义数据）
 */
public class ImportTotalResult {

    /** 任务状态码 FCODE */
    private int code;

    /** 任务信息 MSG */
    private String msg;

    /** 各业务对象的导入结果 */
    private Map<String, ImportSimpleResult> importMap;

    /**
     * The map is stored as given, not copied.
     */
    public ImportTotalResult(int code, String msg, Map<String, ImportSimpleResult> importMap) {
        this.code = code;
        this.msg = msg;
        this.importMap = importMap;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, ImportSimpleResult> getImportMap() {
        return importMap;
    }
}
