/*
 * Builds one dmw_repair_log record in memory and saves it when the repair ends. The constructor
 * assigns a generated id and a code-rule number and stamps the trace id, operator and start time
 * from the request context. Callers then set the status, detail or other fields before calling
 * saveLog, which adds the end time and the elapsed time.
 */
package kd.imsc.dmw.engine.eas.core.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.StringUtil;

public class RepairLog {

    private DynamicObject repairLogObj;

    public RepairLog() {
        DynamicObject repairLog = BusinessDataServiceHelper.newDynamicObject("dmw_repair_log");
        repairLog.set("id", DB.genLongId("t_dmw_repair_log"));
        // The number is generated from the record after its id has been set.
        String number = CodeRuleServiceHelper.getNumber("dmw_repair_log", repairLog, null);
        repairLog.set("number", number);
        RequestContext requestContext = RequestContext.get();
        // Without a request context, starttime stays unset, yet saveLog still reads it to work out
        // the elapsed time.
        if (requestContext != null) {
            repairLog.set("traceid", requestContext.getTraceId());
            repairLog.set("operator", requestContext.getCurrUserId());
            repairLog.set("starttime", new Date());
        }
        this.repairLogObj = repairLog;
    }

    public void setValue(String key, Object value) {
        this.repairLogObj.set(key, value);
    }

    public void setStatus(String status) {
        this.repairLogObj.set("repairstatus", status);
    }


    public void setLogDetail(String detail) {
        // 不允许为null
        String msg = detail == null
                ? "" : detail;
        // The repairlog field gets the text cut to 50 by subDataDeal, while repairlog_tag keeps
        // the full text.
        this.repairLogObj.set("repairlog", StringUtil.subDataDeal(msg, 50));
        this.repairLogObj.set("repairlog_tag",
                msg);
    }

    public Object getValue(String key) {
        return this.repairLogObj.get(key);
    }

    public void saveLog() {
        Date date = new Date();
        this.repairLogObj.set("endtime", date);
        long result = DateUtils.dataReduce(date, this.repairLogObj.getDate("starttime"));
        // Stored as text with an ms suffix, so a difference of 1200 becomes "1200ms".
        this.repairLogObj.set("timeconsum", result + "ms");
        // TX.notSupported runs the save outside any surrounding transaction, so the log is written
        // even if the caller's transaction rolls back.
        try (TXHandle tx = TX.notSupported()) {
            SaveServiceHelper.save(new DynamicObject[]{this.repairLogObj});
        }
    }


}
