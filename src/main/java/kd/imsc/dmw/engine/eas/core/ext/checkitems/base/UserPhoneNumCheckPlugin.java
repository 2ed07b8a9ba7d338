/*
 * Finds person records whose mobile number is rejected by the platform's PhoneI18nValidator.
 * doExecute pages through person rows with a non-null FCELL and skips rows for which
 * verifyDataIsNull returns true on the number. The remaining numbers go to verifyDataCompliance,
 * which this class overrides. The override ignores the pattern argument and records a finding
 * whenever the validator reports an error message.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.util.PhoneI18nValidator;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 手机号码校验项
 */
public class UserPhoneNumCheckPlugin extends AbstractCheckPlugin {

    public UserPhoneNumCheckPlugin() {
        super("bos_user", "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);
        // 查询手机号不为空的人员信息
        String sql = "SELECT FID,FNUMBER,FCELL FROM T_BD_Person as a where FCELL is not null";
        List<Map<String, Object>> resultList = executePageQuery(iscService, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            String easNumberName = ResManager.loadKDString("人员编码"
                    , "AbstractComplianceCheckPlugin_19", "imsc-dmw-platform");
            String easFieldName= ResManager.loadKDString("手机号"
                    , "AbstractComplianceCheckPlugin_4", "imsc-dmw-platform");
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object num = result.get("fnumber");
                Object phone = result.get("fcell");
                if (!this.verifyDataIsNull(num, easId, easNumberName)) {
                    // Passing a null pattern is harmless because the override below never reads
                    // it.
                    this.verifyDataCompliance(phone, easId, easFieldName, null);
                }
            }
        }
        this.buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    @Override
    protected void verifyDataCompliance(Object verifiedField, Object easId, String fieldName, Pattern pattern) {
        // The column value is cast directly, so anything other than a String or null would throw
        // ClassCastException; nulls are already filtered out by the query.
        String phone = (String) verifiedField;
        PhoneI18nValidator phoneNewValidator = new PhoneI18nValidator(phone, true);
        // An invalid number is detected only by a non-empty error message from the validator, not
        // by an exception or return flag.
        if (StringUtils.isNotEmpty(phoneNewValidator.getErrorMsg())) {
            String detailMsg = ResManager.loadKDString("EAS系统中%s不合规。"
                    , "AbstractCheckPlugin_7", "imsc-dmw-platform", fieldName);
            // The finding is stored against the person's id, and buildCheckItemLog in doExecute
            // picks it up afterwards.
            buildReturnData(detailMsg, easId);
        }
    }
}
