/*
 * Reads and writes bos_importlog records for the standard import flow: creates the log before an
 * import, polls it until its importstatus becomes "1", and reads its JSON data field back.
 * wait2ImportEnd loops on isComplete while reading progress from the import page's cache via
 * getLatestProgress, resetting a two-hour timeout whenever progress grows. parseExcelImportResult
 * and getImportLogResultToUrl both parse the data field's "info" object, whose values are
 * serialized ImportLogger entries, to total counts or to find an error file.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.ImptFileUtils;

public class StdImportLoggerHelper {
    private static final Log logger = LogFactory.getLog(StdImportLoggerHelper.class);

    /**
     * 创建导入日志，导入开始前创建
     *
     * @param name   导入界面的实体名称
     * @param formId 导入的单据ID
     * @return 创建单据成功返回ID，失败返回null
     */
    public static Object createImportLog(String name, String formId) {
        // An empty name yields null with nothing saved, so the caller ends up with a null log id.
        if (StringUtils.isEmpty(name)) return null;
        //构建创建单据DynamicObject
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        // "0" is the unfinished state; isComplete waits for this field to become "1".
        dyn.set("importstatus", "0");
        dyn.set("createtime", TimeServiceHelper.now());
        dyn.set("importtype", "1"); //导入
        if (StringUtils.isNotBlank(formId)) {
            dyn.set("sourceObj_id", formId);
        }
        //设置单据编号
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        // The code-rule service numbers the already populated object, so fields set above are
        // available to the rule.
        String billno = coderule.getNumber("bos_importlog", dyn, null);
        dyn.set("billno", billno);
        //保存单据到数据库
        Object[] result = SaveServiceHelper.save(objType, new Object[]{dyn});
        if (result == null || result.length == 0) {
            return null;
        }
        // The saved object's primary key is returned; other methods here use it as the id filter.
        dyn = (DynamicObject) result[0];
        return dyn.getPkValue();
    }

    /**
     * 2 h expressed in milliseconds: 7,200,000.
     */
    private static final long DEFAULT_TIMEOUT_2H = 2 * 60 * 60 * 1000L;

    /**
     * 等待导入结束，有超时检测机制。
     * 若超过2小时导入进度无更新，断言超时，中止批量导入
     *
     * @param logId  bos_importlog.id
     * @param formId 单据ID
     * @param pageId 后台调度的导入界面的pageId
     * @return 若等待成功，结果为空；等待超时或被中断，返回提示信息字符串
     */
    public static String wait2ImportEnd(Object logId, String formId, String pageId) {
        logger.info(logId + " start waiting " + System.currentTimeMillis());
        if (logId == null) {
            return ResManager.loadKDString("查询导入日志ID异常", "StdImportLoggerHelper_0", "imsc-dmw-platform");
        }
        // Stays empty on normal completion; callers treat an empty string as success.
        String msg = "";
        // Initial delay of 500 milliseconds, handed directly to Thread.sleep.
        int sleepSecond = 500;
        long start = System.currentTimeMillis();
        int progress = 0;
        byte interruptedCount = 0;
        try {
            while (!isComplete(logId)) {
                Integer lastProgress = getLatestProgress(pageId);
                // Only a strictly higher progress restarts the clock: progress stuck at 40 for
                // over two hours times out, while 40 then 41 resets it.
                if (lastProgress > progress) {
                    //更新进度 重置计时器
                    progress = lastProgress;
                    start = System.currentTimeMillis();
                }
                // 超时2小时时抛出异常
                if (System.currentTimeMillis() - start > DEFAULT_TIMEOUT_2H) {
                    throw new DmwImptException(ResManager.loadKDString("导入已超时，请稍后去单据的列表界面“查看导入结果”", "StdImportLoggerHelper_1", "imsc-dmw-platform"), 30001);
                }
                try {
                    Thread.sleep(sleepSecond);
                } catch (InterruptedException e) {
                    // Post-increment means interrupts one to four are swallowed and polling
                    // continues; the fifth throws.
                    if (interruptedCount++ > 3) {
                        logger.info(logId + " InterruptedException " + ImptFileUtils.getExceptionDetailInfo(e));
                        throw new DmwImptException(ResManager.loadKDString("任务执行已被多次中断。", "StdImportLoggerHelper_2", "imsc-dmw-platform"), e, 3001);
                    }
                }
                // Next delay is computed from the current one and 5000.
                sleepSecond = ImptFileUtils.getDynamicSleepSecond(sleepSecond, 5000);
            }
        } catch (DmwImptException e) {
            msg = ResManager.loadKDString("等待导入任务结束时发生异常:", "StdImportLoggerHelper_3", "imsc-dmw-platform") + e.getMessage() + logId;
        }
        logger.info(logId + " end waiting " + System.currentTimeMillis());
        return msg;
    }

    /**
     * 解析导入结果的日志内容，写入{@link SubDataInstallResult}
     *
     * @param importLogId  导入日志ID
     * @param result       辅助类，记录导入结果，方便在Service统一处理
     */
    public static void parseExcelImportResult(Object importLogId, SubDataInstallResult result) {
        if (importLogId == null) {
            result.setError(ResManager.loadKDString("查询导入日志ID异常", "StdImportLoggerHelper_0", "imsc-dmw-platform"));
            return;
        }
        //查询导入日志的 jsonData
        DynamicObject log = QueryServiceHelper.queryOne("bos_importlog", "id, importstatus, data, total, failed", new QFilter("id", "=", importLogId).toArray());
        if (log == null) { //断言：日志不存在
            result.setError(ResManager.loadKDString("导入日志未成功查询到，请到单据列表界面查看导入结果进行确认，导入日志id：", "StdImportLoggerHelper_4", "imsc-dmw-platform")).append(importLogId.toString());
            return;
        }
        String data = log.getString("data");
        if (StringUtils.isEmpty(data)) { //断言：日志内容为空
            result.setError(ResManager.loadKDString("导入日志中数据为空，无法解析，请到单据列表界面查看导入结果进行确认，导入日志id：", "StdImportLoggerHelper_5", "imsc-dmw-platform")).append(importLogId.toString());
            return;
        }
        // Each value of "info" is one serialized ImportLogger entry.
        JSONObject info = JSON.parseObject(data).getJSONObject("info");
        boolean success = true;
        //工具方法：解析导入结果
        for (Object value : info.values()) {
            ImportLogger importLogger = SerializationUtils.fromJsonString(value.toString(), ImportLogger.class);
            if (importLogger.getFailed() > 0) {
                success = false;
            } else if (importLogger.getTotal() <= 0) {
                success = false;
            }
            result.setTotal(result.getTotal() + importLogger.getTotal());
            result.setFailed(result.getFailed() + importLogger.getFailed());
            //根据事务更新结果，修改结果状态：成功/失败
            result.setSuccess(success);
            result.append(importLogger.toString());
        }
    }

    /**
     * 获取最新的导入进度
     */
    private static Integer getLatestProgress(String pageId) {
        // Reads the page cache of the background import view; any missing piece counts as progress
        // 0.
        IPageCache cache = SessionManager.getCurrent().getPageCache(pageId);
        if (cache == null)
            return 0;
        String importLog = cache.get("Cached_Import_Logger");
        if (StringUtils.isEmpty(importLog))
            return 0;
        JSONObject map = JSON.parseObject(importLog);
        logger.info("");
        // Missing, empty or non-numeric progress returns 0, which never resets the wait timer; "
        // 42 " parses to 42 after trimming.
        Object obj = map.get("progress");
        if (obj == null || "".equals(obj))
            return 0;
        try {
            return Integer.parseInt(String.valueOf(obj).trim());
        } catch (NumberFormatException e) {
            logger.info("ExcelImpl.import.getProgress出现转换问题，无法将获取的progress转换成int：{}", obj);
        }
        return 0;
    }

    /**
     * 判断导入日志生成结果是否结束，根据导入日志的导入状态是否为1判断
     *
     * @param logId 导入日志ID
     * @return true：生成结果结束，导入完毕
     * false：导入未结束，等待下一次查询 {@link StdImportLoggerHelper#wait2ImportEnd}
     */
    public static boolean isComplete(Object logId) {
        return QueryServiceHelper.exists("bos_importlog", new QFilter("id", "=", logId).and("importstatus", "=", "1").toArray());
    }

    /**
     * 获取导入日志结果的文件ID
     *
     * @param logId bos_importlog#id
     * @throws DmwImptException 如果校验失败抛出异常
     */
    public static String getImportLogResultToUrl(Object logId) throws DmwImptException {
        if (logId == null) return null;
        //查询导入日志的 jsonData
        DynamicObject log = QueryServiceHelper.queryOne("bos_importlog", "id, creator, data, isdeleted", new QFilter("id", "=", logId).toArray());
        if (log == null) { //断言：日志不存在
            throw new DmwImptException(ResManager.loadKDString("查询导入日志ID异常", "StdImportLoggerHelper_0", "imsc-dmw-platform"), 404);
        }
        // A log flagged isdeleted "1" is refused before its data is read.
        if ("1".equals(log.getString("isdeleted"))) {
            throw new DmwImptException(ResManager.loadKDString("导入日志结果文件被删除", "StdImportLoggerHelper_6", "imsc-dmw-platform"), 404);
        }
        String dataStr = log.getString("data");
        if (StringUtils.isEmpty(dataStr)) { //断言：日志内容为空
            throw new DmwImptException(ResManager.loadKDString("无任何导入结果信息", "StdImportLoggerHelper_7", "imsc-dmw-platform"), 404);
        }
        try {
            JSONObject dataObj = JSON.parseObject(dataStr);
            JSONObject info = dataObj.getJSONObject("info");
            long creatorId = log.getLong("creator");
            long curUserId = UserServiceHelper.getCurrentUserId();
            // Creator and current user ids are compared as strings, so only the user who created
            // the log gets its file.
            if (!StringUtils.equals(String.valueOf(creatorId), String.valueOf(curUserId))) {
                throw new DmwImptException(ResManager.loadKDString("无权限查看导入日志，该导入任务并非本人创建", "StdImportLoggerHelper_8", "imsc-dmw-platform"), 404);
            }
            // Returns the first entry with a non-empty errFile, or null if no entry has one.
            for (Object value : info.values()) {
                ImportLogger importLogger = SerializationUtils.fromJsonString(value.toString(), ImportLogger.class);
                String errFile = importLogger.getErrFile();
                if (StringUtils.isEmpty(errFile)) {
                    continue;
                }
                return errFile;
            }
        } catch (Exception e) {
            // Every exception in the block, including the permission check above, is rethrown with
            // its message under code 404.
            throw new DmwImptException(e.getMessage(), e, 404);
        }
        return null;
    }

}
