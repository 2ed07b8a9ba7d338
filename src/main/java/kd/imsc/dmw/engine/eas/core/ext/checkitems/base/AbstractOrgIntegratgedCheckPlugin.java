/*
 * Validates the advanced settings of one data integration scheme, whose id and missing-scheme
 * message come from the subclass. It loads the scheme and fails at once if it is absent. Otherwise
 * it checks the parent field, the default root parent and the root-node criterion. The criterion
 * is compared with the root org number read from EAS through the data link. Every mismatch adds a
 * line, and any line sets status "B"; none sets "A".
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * 基础资料数据集成方案配置 校验
 *
 */
public abstract class AbstractOrgIntegratgedCheckPlugin extends AbstractCheckPlugin {

    /**
     * Reads FNUMBER for one fixed org unit row in EAS. Its result forms the expected root-node
     * criterion.
     */
    private final static String SQL = "select FNUMBER  from T_ORG_BaseUnit where " +
            "FID='00000000-0000-0000-0000-000000000000CCE7AED4'";

    protected abstract Long getIscSchemeId();

    protected abstract String getErrorMessage();


    /**
     * 执行
     *
     * @param param 校验需要的一些参数
     * @return 校验结果
     */
    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        // 集成方案
        QFilter integrateFilter = new QFilter("id", "=", getIscSchemeId());
        // Loads only the four scheme fields read below.
        DynamicObject dataCopyScheme = BusinessDataServiceHelper.loadSingle("isc_data_copy",
                "number,parent_field,default_root_parent,root_node_creteria", new QFilter[]{integrateFilter});
        StringBuilder errMsgBuild = new StringBuilder();
        String errMsg = "";
        // No scheme with that id means the remaining checks cannot run, so the check fails with
        // the subclass message alone.
        if (dataCopyScheme == null) {
            errMsgBuild.append(getErrorMessage()).append('\n');
            checkItemLog.setValidateInfo(errMsgBuild.toString());
            checkItemLog.setStatus("B");
            return checkItemLog;
        }
        String parentField = dataCopyScheme.getString("parent_field");
        String objId = dataCopyScheme.getString("default_root_parent");
        String rootNode = dataCopyScheme.getString("root_node_creteria");
        String number = dataCopyScheme.getString("number");

        // The parent field must be exactly "parent"; null or any other value fails.
        if (!"parent".equals(parentField)) {
            errMsg = ResManager.loadKDString("编码为%s的数据集成方案-高级设置-目标对象的上级对象字段有误",
                    "AdminOrgIntegratgedCheckPlugin_0", "imsc-dmw-platform", number);
            errMsgBuild.append(errMsg).append('\n');
        }

        // The default root parent must be empty. A null value here would throw rather than fail
        // the check.
        if (!objId.isEmpty()) {
            errMsg = ResManager.loadKDString("编码为%s的数据集成方案-高级设置-目标对象的根节点的上级对象ID不为空",
                    "AdminOrgIntegratgedCheckPlugin_1", "imsc-dmw-platform", number);
            errMsgBuild.append(errMsg).append('\n');
        }
        //取根节点编码
        IscService service = new IscServiceImpl(param.getDbLinkId());
        Object iscDataResult = service.executeQuerySql(SQL, null, null, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;
        String rootNumber = "";
        // If several rows come back, the last one's number wins.
        if (CollectionUtils.isNotEmpty(resultList)) {
            for (Map<String, Object> row : resultList) {
                rootNumber = (String) row.get("fnumber");
            }
        }
        // With no row, the expected criterion is just "number=". With root number "100", it is
        // "number=100".
        rootNumber = "number=" + rootNumber;
        if (!rootNode.equals(rootNumber)) {
            errMsg = ResManager.loadKDString("编码为%s的数据集成方案-高级设置-目标对象的根节点判断标准字段有误",
                    "AdminOrgIntegratgedCheckPlugin_2", "imsc-dmw-platform", number);
            errMsgBuild.append(errMsg).append('\n');
        }
        // Unlike the base class builders, this keeps the trailing newline, and each failed setting
        // contributes its own line.
        if (errMsgBuild.length() > 0) {
            checkItemLog.setStatus("B");
            checkItemLog.setValidateInfo(errMsgBuild.toString());
            return checkItemLog;
        }
        checkItemLog.setStatus("A");
        return checkItemLog;
    }
}
