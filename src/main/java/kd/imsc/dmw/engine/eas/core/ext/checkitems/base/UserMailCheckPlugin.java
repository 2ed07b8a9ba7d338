/*
 * Finds person records in the linked database whose email address fails a format pattern.
 * doExecute reads every person row with a non-null email through the inherited paged query. For
 * each row it checks the email against EMAIL_PATTERN with verifyDataCompliance, but only when
 * verifyDataIsNull returns false for the person number. Findings from those calls are then folded
 * into the returned log by buildCheckItemLog.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * @Description 邮箱号码校验项
 */
public class UserMailCheckPlugin extends AbstractCheckPlugin {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^([a-zA-Z0-9_\\-\\.\\/]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,6}|[0-9]{1,3})(\\]?)$");

    public UserMailCheckPlugin() {
        super("bos_user", "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);
        // 查询邮箱不为空的人员信息
        String sql = "SELECT FID,FNUMBER ,FEMAIL  FROM T_BD_Person as a where FEMAIL is not null";
        // Column values are read back below with lower-case keys ("fid", "fnumber", "femail").
        List<Map<String, Object>> resultList = executePageQuery(iscService, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            String easNumberName = ResManager.loadKDString("人员编码"
                    , "AbstractComplianceCheckPlugin_19", "imsc-dmw-platform");
            String easFieldName= ResManager.loadKDString("邮箱号码"
                    , "AbstractComplianceCheckPlugin_11", "imsc-dmw-platform");
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object num = result.get("fnumber");
                Object email = result.get("femail");
                if (!this.verifyDataIsNull(num, easId, easNumberName)) {
                    this.verifyDataCompliance(email, easId, easFieldName, EMAIL_PATTERN);
                }
            }
        }
        // Runs even when the query returned no rows.
        this.buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

}
