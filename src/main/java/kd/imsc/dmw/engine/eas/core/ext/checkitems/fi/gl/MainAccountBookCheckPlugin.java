/*
 * Compares the master account scheme in EAS with the local master account book type and records a
 * pass or a fail in a check log. It reads EAS rows through an IscService bound to the run's
 * database link and reads local records through BusinessDataServiceHelper. It needs exactly one
 * record on each side before it compares their numbers.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.IMigrateCheckItemPlugin;

public class MainAccountBookCheckPlugin implements IMigrateCheckItemPlugin {

    private static final String SQL = "SELECT FID,FNUMBER FROM T_BKS_AcountScheme where FISMASTER =1";
    private static final String XH_TABLE_NAME = "bd_accountbookstype";

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService service = new IscServiceImpl(param.getDbLinkId());
        Object iscDataResult = service.executeQuerySql(SQL, null, null, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;
        // When the query returns null, the log comes back with no status set.
        if (resultList != null) {
            QFilter filterXh = new QFilter("accounttype", "=", "1");
            // 查询本系统主账簿
            DynamicObject[] dataArray = BusinessDataServiceHelper.load(XH_TABLE_NAME, "id,number,accounttype", filterXh.toArray());
            // Exactly one record is needed on each side; for example, two EAS master schemes and
            // one local type fall to the else branch with status B.
            if (dataArray.length == 1 && resultList.size() == 1) {
                Map<String, Object> result = resultList.get(0);
                // Rows are read by the lowercase key fnumber, although the query selects FNUMBER.
                Object numberEas = result.get("fnumber");
                Object numberXh = dataArray[0].get("number");
                // 判断编码是否相同，不同，报错
                if (!numberXh.equals(numberEas)) {
                    // On a mismatch, the EAS number and the local record id travel in the log's
                    // parameter map.
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("EAS_NUMBER", numberEas);
                    paramMap.put("id", dataArray[0].get("id"));
                    String errMsg = ResManager.loadKDString("EAS系统中的主账簿编码不同于星瀚系统。",
                        "MainAccountBookCheckPlugin_1", "imsc-dmw-platform", new Object[0]);

                    checkItemLog.setParamMap(paramMap);
                    checkItemLog.setStatus("B");
                    checkItemLog.setValidateInfo(errMsg);
                } else {
                    checkItemLog.setStatus("A");
                }
            } else {
                checkItemLog.setStatus("B");
                checkItemLog.setValidateInfo(ResManager.loadKDString("星瀚或EAS系统中不存在或存在多个主账簿。",
                    "MainAccountBookCheckPlugin_0", "imsc-dmw-platform", new Object[0]));
            }
        }
        return checkItemLog;
    }
}
