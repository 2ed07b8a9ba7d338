/*
 * Defines the keys and values used for attachments: the map keys of an attachment record, the xls
 * and xlsx types with their MIME content types, upload and temporary-file markers, and a two-hour
 * temporary-save expiry.
 */
package kd.imsc.dmw.consts;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 附件常量定义
 */
public class AttachmentConst {

    /**
     * Maps a file extension to its MIME content type; lookup is case-sensitive, so "XLSX" returns
     * null.
     */
    public static final Map<String, String> FILE_TYPE_MAP;

    static {
        // This block uses ATTACH_TYPE_XLS and ATTACH_TYPE_XLSX before their declarations. That
        // works only because they are constant expressions; a computed value would still be null
        // here.
        Map<String, String> tempMap = new HashMap<>(2);
        tempMap.put(AttachmentConst.ATTACH_TYPE_XLS, "application/vnd.ms-excel");
        tempMap.put(AttachmentConst.ATTACH_TYPE_XLSX, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // The wrapper makes put and remove throw UnsupportedOperationException, so callers cannot
        // alter the shared map.
        FILE_TYPE_MAP = Collections.unmodifiableMap(tempMap);
    }


    public static final String ATTACH_NAME = "name";
    public static final String ATTACH_URL = "url";
    public static final String ATTACH_UID = "uid";
    public static final String ATTACH_TYPE = "type";
    public static final String ATTACH_ATTPKID = "attPkId";
    public static final String ATTACH_TYPE_XLS = "xls";
    public static final String ATTACH_TYPE_XLSX = "xlsx";
    public static final String ATTACH_CACHE_PREFIX = "TampAttCache";
    public static final String ATTACH_ENTITYNUM = "entityNum"; //导入附件
    public static final String ATTACH_CREATEDATE = "createdate"; //磁盘存储文件创建时间
    public static final String ATTACH_LASTMODIFIED = "lastModified"; //磁盘文件修改时间
    public static final String ATTACH_SIZE = "size"; //磁盘文件大小
    public static final String ATTACH_STATUS = "status";
    public static final String ATTACH_STATUS_SUCCESS = "success";
    public static final String ATTACH_SPLIT_LINE = "-";
    public static final String ATTACH_SPLIT_DIAGONAL = "/";
    public static final String ATTACH_UPLOAD_PREFIX = "rc-upload";
    /**
     * 2 * 60 * 60 = 7200 seconds, which is two hours.
     */
    public static final int ATTACH_TEMPSAVE_EXPIRE_SEC = 2 * 60 * 60;
    public static final String TEMP_FILE_URL_MARK = "tempfile/download.do?configKey";

    public static final String ATTACH_FIELD_PARAM_KEY = "c";
    public static final String ATTACH_FIELD_PARAM_ROW_INDEX = "r";
    public static final String URL_PATH_START = "path=";
    public static final String UTF8 = "UTF-8";

    // 附件方式
    public static final String  SOURCE_ATTACH = "attach";

}
