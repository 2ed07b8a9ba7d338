/*
 * Runs paged SQL queries against an EAS database reached through IscServiceImpl, which is bound to
 * a database link id. It copies the query rows into a local entity, and it tests a database link
 * from a form. When rows are saved, records whose number clashes with a new row are deleted inside
 * one transaction before the new rows are saved.
 */
package kd.imsc.dmw.helper.eas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.DbUtil;

public class EasQueryHelper {

    /**
     * 查询EAS数据（带分页）
     * 
     * @param dbLinkId 数据库连接ID
     * @param sql 基础SQL
     * @return SQL查询结果列表，每个Map的key是字段名，value是该字段对应的值。
     */
    public static List<Map<String, Object>> queryEasData(Long dbLinkId, String sql) throws DmwBizException {
        // DbUtil derives both the paged SQL and the count SQL from the same base SQL. They are
        // then passed together to pageQuery.
        IscService service = new IscServiceImpl(dbLinkId);
        // 数据库执行的分页SQL语句
        String templateSql = DbUtil.buildPaginationSql(sql);
        // 统计总数的SQL
        String countSql = DbUtil.changeCountSql(sql);

        return service.pageQuery(templateSql, countSql, null, null, 1000L);
    }

    /**
     * 查询EAS数据（带分页）
     * 
     * @param dbLinkId 数据库连接ID
     * @param templateSql 数据库执行的分页SQL语句
     * @param countSql 统计总数的SQL
     * @return SQL查询结果列表，每个Map的key是字段名，value是该字段对应的值。
     */
    public static List<Map<String, Object>> queryEasData(Long dbLinkId, String templateSql, String countSql)
        throws DmwBizException {
        // This overload takes SQL that the caller has already paged and counted.
        IscService service = new IscServiceImpl(dbLinkId);

        return service.pageQuery(templateSql, countSql, null, null, 1000L);
    }

    /**
     * Maps each EAS row into a new record of tableName. xhFieldNames[i] receives the value of the
     * row's easFieldNames[i], so both arrays must be aligned by index. It returns an empty string
     * on success and a localized error message on failure.
     */
    public static String saveXhData(String tableName, List<Map<String, Object>> allEasData, String[] xhFieldNames,
        String[] easFieldNames) {
        List<DynamicObject> xhDataList = new ArrayList<>(10);
        // 查询已经存在的数据编码
        DynamicObject[] existXhData = BusinessDataServiceHelper.load(tableName, "number", new QFilter[] {});
        // 现有的编码
        List<String> existNumber = new ArrayList<>(8);
        // 重复编码
        List<String> dupNumbers = new ArrayList<>(8);
        // Every number already stored in the table is loaded with an empty filter, so that clashes
        // can be found in memory.
        for (DynamicObject existDy : existXhData) {
            existNumber.add(existDy.getString("number"));
        }
        // 将查询到的数据，保存到云。
        for (Map<String, Object> oneOrg : allEasData) {
            // 创建数据的动态对象
            DynamicObject xhData = BusinessDataServiceHelper.newDynamicObject(tableName);

            // 根据 fieldNames 和 fieldValues 动态设置字段
            for (int i = 0; i < easFieldNames.length; i++) {
                // 字段值为空时取空字符串
                Object easField =
                    oneOrg.get(easFieldNames[i]) != null ? oneOrg.get(easFieldNames[i]) : "";
                // Only the target field named "number" is checked for clashes. A missing EAS value
                // becomes "", so an empty number also counts as a clash if one is already stored.
                if ("number".equals(xhFieldNames[i]) && existNumber.contains(easField.toString())) {
                    dupNumbers.add(easField.toString());
                }
                xhData.set(xhFieldNames[i], easField);
            }
            // Every new record is set to status "C" and enable "1".
            xhData.set("status", "C");
            xhData.set("enable", "1");
            xhDataList.add(xhData);
        }
        // 批量保存数据到数据库
        try (TXHandle txHandle = TX.required()) {
            try {
                // 删除重复数据
                QFilter qFilter = new QFilter("number", "in", dupNumbers);
                // Existing records with clashing numbers are deleted first, so the saves below
                // replace them instead of adding a second copy.
                DeleteServiceHelper.delete(tableName, qFilter.toArray());
                // 分批保存
                int batchSize = 1000;
                // The batch count is rounded up. For example, 2500 rows give ceil(2.5) = 3
                // batches, covering 0–1000, 1000–2000 and 2000–2500, because end is capped at the
                // list size.
                int numBatches = (int)Math.ceil((double)xhDataList.size() / batchSize);

                for (int i = 0; i < numBatches; i++) {
                    int start = i * batchSize;
                    int end = Math.min(start + batchSize, xhDataList.size());

                    List<DynamicObject> batch = xhDataList.subList(start, end);
                    SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
                }
            } catch (Exception ex) {
                // The transaction is marked for rollback, so the deletions and any batches already
                // saved are undone. The message is then returned instead of throwing.
                txHandle.markRollback();
                return ResManager.loadKDString("查询的EAS数据保存出错。", "EasQueryHelper_0",
                    "imsc-dmw-platform", new Object[] {});
            }
        }
        return "";
    }

    /**
     * 测试EAS数据库连接按钮
     * 
     * @param dbLink 数据库连接对象
     * @param view 界面对象
     */
    public static void dbLinkTestClick(DynamicObject dbLink, IFormView view) {
        // The database link's primary key is cast to Long to bind the service.
        IscServiceImpl iscService = new IscServiceImpl((Long)dbLink.getPkValue());
        Map<String, Object> result = iscService.testConnect();
        // 判断连接有无成功
        if (!(Boolean)result.get("success")) {
            // The failure reason returned in "message" is placed into the %s of the localized
            // template.
            String msgTpl =
                ResManager.loadKDString("连接失败，原因为:%s", "EasQueryHelper_1", "imsc-dmw-platform", new Object[] {});
            String msg = String.format(msgTpl, result.get("message"));
            // 显示错误原因
            view.setVisible(true, "errormsgkey");
            view.showErrorNotification(msg);
            // On failure, the "errormsgkey" control stays visible. On success, it is hidden again.
            return;
        }
        // 不显示错误原因
        view.setVisible(false, "errormsgkey");
        // 调用底层接口显示页面信息
        view.showSuccessNotification(
            ResManager.loadKDString("测试连接成功", "EasQueryHelper_2", "imsc-dmw-platform", new Object[] {}));
    }
}
