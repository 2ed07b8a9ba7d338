/*
 * Reads rows from an EAS database through a db link using the given SQL, then stores them in the
 * named table through EasQueryHelper.saveXhData with two field-name arrays. The task's progress
 * moves to 20 before the query, 50 after it and 100 after a successful save. A failed query or
 * save writes errmsg into the task's custom data and then throws DmwBizException, which leaves
 * progress at its last step.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.eas.EasQueryHelper;

public class EasObtainDataTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(EasObtainDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        String sql = (String) map.get("sql");
        String countSql = (String) map.get("countsql");
        Long dbLinkId = (Long) map.get("dbLinkId");
        String tableName = (String) map.get("eastablename");
        String xhFieldsStr = (String) map.get("xhFields");
        String easFieldsStr = (String) map.get("easFields");

        // Both field lists arrive as JSON string arrays, for example ["a","b"], and are parsed
        // into String[] before saving.
        String[] xhFields = JSON.parseObject(xhFieldsStr, String[].class);
        String[] easFields = JSON.parseObject(easFieldsStr, String[].class);

        List<Map<String, Object>> resultList;
        Map<String, Object> resultMap = new HashMap<>(8);

        //更新进度为20%
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, 20);

        try {
            // countSql is optional. When it is present, the overload that also takes the count
            // query is used.
            if (countSql != null) {
                // 执行查询
                resultList = EasQueryHelper.queryEasData(dbLinkId, sql, countSql);
            } else {
                // 执行查询
                resultList = EasQueryHelper.queryEasData(dbLinkId, sql);
            }
        } catch (Exception e) {
            // The message is stored before rethrowing, so the task's custom data carries the error
            // while progress stays at 20.
            resultMap.put("errmsg", e.getMessage());
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, resultMap);
            throw new DmwBizException(e.getMessage(), e);
        }

        //查询完成后，更新进度为50%
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, 50);


        String msg = EasQueryHelper.saveXhData(tableName, resultList, xhFields, easFields);
        // An empty message means the save succeeded. Any other text is stored as errmsg and the
        // task fails with it, progress staying at 50.
        if (!"".equals(msg)) {
            resultMap.put("errmsg", msg);
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, resultMap);
            throw new DmwBizException(msg);
        } else {
            // Progress reaches 100 only here, once the save returned an empty message.
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, 100);
        }
    }
}
