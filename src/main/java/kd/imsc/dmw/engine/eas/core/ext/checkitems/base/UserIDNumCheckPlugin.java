/*
 * Validates the identity card numbers of EAS persons. doExecute reads T_BD_Person rows with a
 * non-null FIDCARDNO over the db link. Only rows for which verifyDataIsNull returns false on the
 * person number reach the compliance check. The overridden verifyDataCompliance asks
 * IDCardCommonUtil for an error message and records a detail message against the EAS id through
 * buildReturnData. buildCheckItemLog then fills the returned log from whatever was recorded.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.util.IDCardCommonUtil;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 用户身份证号检查插件
 */
public class UserIDNumCheckPlugin extends AbstractCheckPlugin {

    public UserIDNumCheckPlugin() {
        super("bos_user", "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        Long dbLinkId = param.getDbLinkId();
        // 获取eas的接口信息
        IscService service = new IscServiceImpl(dbLinkId);
        // 拼装sql，查询存在身份证号的用户
        String sql = "SELECT FID,FNUMBER,FIDCARDNO FROM T_BD_Person as a where FIDCARDNO is not null";
        // 查询用户
        List<Map<String, Object>> resultList = this.executePageQuery(service, sql);
        // 校验身份证号
        if (CollectionUtils.isNotEmpty(resultList)) {
            // The two labels are loaded once, before the loop, and reused for every row.
            String easNumberName = ResManager.loadKDString("人员编码", "AbstractComplianceCheckPlugin_19", "imsc-dmw-platform");
            String easFieldName = ResManager.loadKDString("身份证号", "AbstractComplianceCheckPlugin_10", "imsc-dmw-platform");
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object num = result.get("fnumber");
                // Rows with a null FIDCARDNO are excluded by the query, so the card value reaching
                // the check comes from a non-null column.
                Object idCard = result.get("fidcardno");

                // 人员编码不能为空
                if (!verifyDataIsNull(num, easId, easNumberName)) {
                    // 合规性校验
                    verifyDataCompliance(idCard, easId, easFieldName, null);
                }
            }
        }

        // 构建返回结果
        buildCheckItemLog(checkItemLog);

        // buildCheckItemLog runs even when the query returned no rows, so an empty person table
        // still yields a built log.
        return checkItemLog;
    }


    /**
     * 身份证号合规性校验
     *
     * @param verifiedField 被校验的字段
     * @param easId 表头数据主键
     * @param fieldName 字段名称
     * @param pattern 正则表达式，此处未使用
     */
    @Override
    protected void verifyDataCompliance(Object verifiedField, Object easId, String fieldName, Pattern pattern) {
        // The value is cast to String, and the pattern argument is ignored because validation is
        // delegated entirely to IDCardCommonUtil.
        String idCard = (String) verifiedField;
        IDCardCommonUtil idCardUtil = new IDCardCommonUtil(idCard);
        // A non-blank error message from the utility marks the number as non-compliant; otherwise
        // nothing is recorded for this row.
        if (StringUtils.isNotBlank(idCardUtil.getErrorMsg())) {
            // The field name, here "身份证号", fills the %s of the message recorded against easId.
            String detailMsg = ResManager.loadKDString("EAS系统中%s不合规。", "AbstractCheckPlugin_7", "imsc-dmw-platform", fieldName);
            // 构建返回结果
            buildReturnData(detailMsg, easId);
        }
    }
}
