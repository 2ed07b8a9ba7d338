/*
 * Finds person records whose name breaks the naming rule in the class comment, but only when the
 * platform's user parameter turns that check on. If the flag is off, doExecute returns at once
 * with status "A" and runs no query. Otherwise it pages through every person row and checks the
 * name column with NAME_PATTERN. The check runs only when verifyDataIsNull returns false for the
 * person number. The collected findings then go into the log through buildCheckItemLog.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.param.ParameterReader;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 用户名合规校验项
 * 命名规范：仅支持中文、字母、数字、(下划线，但下划线不能在首尾)，且不含空格
 */
public class UserNameComplianceCheckPlugin extends AbstractCheckPlugin {

    /**
     * Allows one or more CJK characters (U+4E00–U+9FA5), ASCII letters, digits or underscores; the
     * lookahead rejects a leading underscore and the lookbehind a trailing one. For example,
     * "zhang_san" passes, while "_abc", "abc_" and "a b" fail; an empty string fails because of
     * "+".
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^(?!_)[\\u4e00-\\u9fa5a-zA-Z0-9_]+(?<![_])$");

    public UserNameComplianceCheckPlugin() {
        super("bos_user", "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        // 获取用户参数设置项，是否校验用户名
        DynamicObject bosUser = ParameterReader.getBillParameter("bos_user");
        boolean isCheck = bosUser.getBoolean("enableusernamecheck");
        if (!isCheck) {
            // 用户设置为不校验，合规无需校验
            checkItemLog.setStatus("A");
            return checkItemLog;
        }
        Long dbLinkId = param.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);
        // 查询所有人员数据
        String sql = "SELECT FID,FNUMBER,FNAME_L2 FROM T_BD_Person as a";
        List<Map<String, Object>> resultList = executePageQuery(iscService, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            String easNumberName = ResManager.loadKDString("人员编码"
                    , "AbstractComplianceCheckPlugin_19", "imsc-dmw-platform");
            String easFieldName= ResManager.loadKDString("用户名"
                    , "AbstractComplianceCheckPlugin_12", "imsc-dmw-platform");
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object num = result.get("fnumber");
                Object userName = result.get("fname_l2");
                if (!this.verifyDataIsNull(num, easId, easNumberName)) {
                    this.verifyDataCompliance(userName, easId, easFieldName, NAME_PATTERN);
                }
            }
        }
        this.buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

}
