/*
 * Checks that the 星瀚 root cost center matches an organization row read from EAS. doExecute runs
 * the fixed SQL over the db link through IscService and reads only the first row. It calls
 * verifyCostCenter only when that row's cost-organization flag reads "1". verifyCostCenter loads
 * the bos_costcenter record whose parent is 0, then appends messages and the failing 星瀚 id into
 * the list and builder that doExecute passes in. The result is status "B", carrying those messages
 * and ids, when any message was appended; otherwise it is "A".
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * @description: 成本中心数据检查插件
 */
public class CostCenterCheckPlugin extends AbstractCheckPlugin {
    /**
     * The query selects one fixed FID, and the flag column FISCOSTORGUNIT decides whether the
     * cost-center comparison runs at all.
     */
    private static final String SQL = "select FID,FNUMBER,FNAME_L2,FISCOSTORGUNIT from T_ORG_BaseUnit where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        // 获取eas的接口信息
        IscService service = new IscServiceImpl(param.getDbLinkId());
        // 查询EAS根节点组织
        List<Map<String, Object>> resultList = this.executePageQuery(service, SQL);

        // 星瀚中不合格的成本中心id
        List<Object> xhNoPassIdList = new ArrayList<>(8);
        // 数据不合规提示信息
        StringBuilder errMsg = new StringBuilder();
        // An empty or null result skips every check and falls through to status "A".
        if (CollectionUtils.isNotEmpty(resultList)) {
            // Only the first row is inspected; any further rows are ignored.
            Map<String, Object> map = resultList.get(0);
            // 数据标识 fid
            Object id = map.get("fid");
            // 组织编码
            String number = (String) map.get("fnumber");
            // 组织名称
            String name = (String) map.get("fname_l2");
            // 是否成本中心
            boolean isCostEas = getOrgBoolean(map.get("fiscostorgunit"));
            // When the flag is not "1", nothing is compared, errMsg stays empty and the log ends
            // as "A".
            if (isCostEas) {
                // 校验成本中心编码、名称
                verifyCostCenter(id, number, name, xhNoPassIdList, errMsg);
            }

            // errMsg is non-empty only if verifyCostCenter appended a message, so this is the
            // single failure path.
            if (StringUtils.isNotEmpty(errMsg.toString())) {
                checkItemLog.setStatus("B");
                checkItemLog.setValidateInfo(errMsg.toString());
                checkItemLog.setXhNoPassIds(xhNoPassIdList);
                return checkItemLog;
            }
        }

        checkItemLog.setStatus("A");
        return checkItemLog;
    }

    /**
     * Maps a raw column value to a flag by its string form: null gives false, Integer 1 or "1"
     * gives true, while "0" or Boolean.TRUE (whose string is "true") gives false.
     */
    private boolean getOrgBoolean(Object obj) {
        if (obj == null) {
            return false;
        }

        return "1".equals(obj.toString());
    }

    /**
     * 校验星瀚根成本中心与EAS根节点组织是否一致
     *
     * @param id 组织中id
     * @param number 组织中编码
     * @param name 组织中名称
     * @param xhNoPassIdList 不合格id
     * @param errMsg 错误描述
     */
    private void verifyCostCenter(Object id, String number, String name, List<Object> xhNoPassIdList, StringBuilder errMsg) {
        // Filtering on parent = 0 selects the top-level cost center, which is compared against the
        // EAS row.
        QFilter costFilter = new QFilter("parent", "=", 0L);
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingle("bos_costcenter",
                "id,number,name", new QFilter[]{costFilter});
        // With no root cost center there is no id to report, so only the message is appended and
        // xhNoPassIdList stays empty.
        if (costCenter == null) {
            String msg = ResManager.loadKDString("EAS系统根节点存在成本中心职能类型但星瀚中不存在", "AbstractOrgIscScheCheckPlugin_4",
                    "imsc-dmw-platform");
            errMsg.append(msg).append('\n');
        } else {
            // 成本中心id
            Object idXh = costCenter.get("id");
            // 成本中心number
            String numberXh = costCenter.getString("number");
            // 成本中心name
            String nameXh = costCenter.getString("name");
            // Number and name must both match exactly, so a case difference such as "A01" vs
            // "a01", or one differing name, fails the check.
            if (!(numberXh.equals(number) && nameXh.equals(name))) {
                String msg = ResManager.loadKDString("星瀚系统的成本中心编码、名称与EAS的不一致。", "AbstractOrgIscScheCheckPlugin_6",
                        "imsc-dmw-platform");
                errMsg.append(msg).append('\n');
                // The recorded id is the 星瀚 cost-center id, not the EAS FID.
                xhNoPassIdList.add(idXh);
            }
        }
    }
}
