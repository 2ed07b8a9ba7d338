/*
 * Checks EAS records against the XH table and against each other for duplicate numbers and names,
 * as chosen by four constructor flags. It pages the EAS query, reads the id, number and name of
 * every XH row, then walks each EAS row. Each non-null number is tested and remembered, and the
 * collected failures are written into one CheckItemLog.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

public class AbstractDupCheckPlugin extends AbstractCheckPlugin {

    protected boolean easNumDupCheck;
    protected boolean easNameDupCheck;
    protected boolean xhNumDupCheck;
    protected boolean xhNameDupCheck;
    protected String sql;
    protected String easNumberName;
    protected String easFieldName;

    public AbstractDupCheckPlugin(String xhTableName, String easTableName, String sql, String
            easNumberName, String easFieldName,
                                  boolean easNumDupCheck, boolean easNameDupCheck, boolean xhNumDupCheck, boolean xhNameDupCheck) {
        super(xhTableName, easTableName);
        this.sql = sql;
        this.easNumberName = easNumberName;
        this.easFieldName = easFieldName;
        this.easNumDupCheck = easNumDupCheck;
        this.easNameDupCheck = easNameDupCheck;
        this.xhNumDupCheck = xhNumDupCheck;
        this.xhNameDupCheck = xhNameDupCheck;
    }


    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // The SQL must return "fid", "fnumber" and "fname_l2" columns, the only ones read below.
        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        Set<String> fieldList = new HashSet<>(3);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        // An empty filter array reads every row of the XH table. The three lists come back
        // index-aligned.
        HashMap<String, List<Object>> map = queryXhData(fieldList, new QFilter[0]);
        List<Object> idListXh = map.get("id");
        List<Object> numberListXh = map.get("number");
        List<Object> nameListXh = map.get("name");
        List<Object> numberListEas = new ArrayList<>(8);
        List<Object> nameListEas = new ArrayList<>(8);
        for (Map<String, Object> result : resultList) {
            Object easId = result.get("fid");
            Object easNum = result.get("fnumber");
            Object easName = result.get("fname_l2");
            // A null number is reported and the record is skipped completely. It is neither
            // duplicate-checked nor added to the EAS lists.
            if (!verifyDataIsNull(easNum, easId, easNumberName)) {
                if (xhNumDupCheck) {
                    verifyDataDuplicate(numberListXh, idListXh, easNum, easId, easNumberName);
                }
                if (xhNameDupCheck) {
                    verifyDataDuplicate(nameListXh, idListXh, easName, easId, easFieldName);
                }
                if (easNumDupCheck) {
                    verifyDataDuplicateEas(numberListEas, easNum, easId, easNumberName);
                }
                if (easNameDupCheck) {
                    verifyDataDuplicateEas(nameListEas, easName, easId, easFieldName);
                }
                // The record is added only after its checks, so it is never compared with itself.
                numberListEas.add(easNum);
                nameListEas.add(easName);
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
