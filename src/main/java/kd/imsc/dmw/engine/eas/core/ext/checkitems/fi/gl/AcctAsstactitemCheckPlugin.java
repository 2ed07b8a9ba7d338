/*
 * Checks, over the database link in the parameters, that each account in T_BD_ACCOUNTVIEW has
 * every assistant-accounting type of its parent account in the same organization and of the
 * same-numbered account in the parent company. doExecute runs both row queries through
 * getAsstErrorList. That method compares type lists looked up in the map built by getAsstMapping
 * and collects the failing account ids. The failing ids are stored under one localized message per
 * rule, and the status becomes B with the joined messages, or A when no account fails.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 会计科目校验子项-核算维度
 */
public class AcctAsstactitemCheckPlugin extends AbstractCheckPlugin {

    private static final Log logger = LogFactory.getLog(AcctAsstactitemCheckPlugin.class);


    /**
     * Maps each assistant-account fid to one type id per detail row. The left join gives an
     * account without details a null type id, so its list still has one element.
     */
    private static final String asstSql = "SELECT a.fid,d.FASSTACTTYPEID as asstid FROM T_BD_ASSTACCOUNT a left join T_BD_ASSTACTGROUPDETAIL d on a.fid = d.FASSTACCOUNTID";

    /**
     * Keeps child rows where the parent has a FCAA and the child's FCAA is null or different.
     * Equal FCAA values are skipped because they share the same types.
     */
    private static final String SAME_ORG_ASST_SQL = "SELECT a.fid,a.FCAA fcaa,b.FCAA parentfcaa FROM T_BD_ACCOUNTVIEW a left join T_BD_ACCOUNTVIEW b on a.FPARENTID = b.fid where a.FPARENTID  is not null and  ((b.FCAA is not null and a.FCAA  is null) or (b.FCAA is not null and a.FCAA != b.FCAA))";

    /**
     * Matches each account with the same-numbered account of its company's parent company, and
     * keeps it when that account has a FCAA and this one's is null or different.
     */
    private static final String SAME_ACCT_SQL = "SELECT a.fid,a.FCAA fcaa,m.FCAA parentfcaa FROM T_BD_AccountView a left join T_ORG_COMPANY  g on g.fid = a.FCOMPANYID left join T_BD_AccountView  m on m.fnumber = a.fnumber and m.FCOMPANYID = g.FPARENTID where m.fcaa is not null and (a.FCAA is null or a.FCAA != m.FCAA)";



    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        // 检查开始
        IscService service = new IscServiceImpl(param.getDbLinkId());
        // Each call rebuilds the type mapping, so asstSql runs twice per execution.
        List<Object> sameOrgList = getAsstErrorList(service, SAME_ORG_ASST_SQL);
        List<Object> sameAcctList = getAsstErrorList(service, SAME_ACCT_SQL);
        Map<String, List<Object>> errorEasIds = checkItemLog.getErrorEasIds();
        StringBuilder builder = new StringBuilder();
        if(CollectionUtils.isNotEmpty(sameOrgList)){
            String msg = ResManager.loadKDString("EAS中同一组织下级科目的核算维度必须包含上级科目的核算维度。", "AcctAsstactitemCheckPlugin_0", "imsc-dmw-platform");
            // A copy is stored because sameOrgList is extended below. Storing it directly would
            // put the second rule's ids under this message.
            errorEasIds.put(msg, new ArrayList<>(sameOrgList));
            builder.append(msg);
        }
        if(CollectionUtils.isNotEmpty(sameAcctList)){
            String msg = ResManager.loadKDString("EAS中不同组织同一科目下级组织的核算维度必须包含上级组织的核算维度。", "AcctAsstactitemCheckPlugin_1", "imsc-dmw-platform");
            errorEasIds.put(msg, sameAcctList);
            builder.append(msg);
        }
        sameOrgList.addAll(sameAcctList);
        if(CollectionUtils.isNotEmpty(sameOrgList)){
            checkItemLog.setStatus("B");
            checkItemLog.setValidateInfo(builder.toString());
            checkItemLog.setEasTableName("T_BD_ACCOUNTVIEW");
            return checkItemLog;
        }
        checkItemLog.setStatus("A");
        return checkItemLog;
    }

    private List<Object> getAsstErrorList(IscService service, String sql) {
        Map<String, List<String>> asstMapping = getAsstMapping(service);
        List<Object> easIdList = new ArrayList<>(16);
        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        for (Map<String, Object> acctMap : resultList) {
            String fcaa = (String)acctMap.get("fcaa");
            String parentFcaa = (String)acctMap.get("parentfcaa");
            String acctId = (String) acctMap.get("fid");
            // A null FCAA gives an empty list, so the size test flags a child without FCAA whose
            // parent has types.
            List<String> fcaaAsstList = asstMapping.getOrDefault(fcaa, new ArrayList<>(1));
            List<String> parentfcaaAsstList = asstMapping.getOrDefault(parentFcaa, new ArrayList<>(1));
            // A non-empty FCAA that is absent from the mapping aborts the whole check with an
            // exception.
            if ((StringUtil.isNotEmpty(fcaa) && CollectionUtils.isEmpty(fcaaAsstList)) || (StringUtil.isNotEmpty(parentFcaa) && CollectionUtils.isEmpty(parentfcaaAsstList))) {
                logger.info("当前科目维度为：" + fcaa + "，上级科目维度为：" + parentFcaa);
                String msg = ResManager.loadKDString("查找辅助账类型异常。", "AcctAsstactitemCheckPlugin_2", "imsc-dmw-platform");
                throw new DmwBizException(msg);
            }
            // Child [A,B] and parent [A,C] are the same size, so the union is used: {A,B,C} has 3
            // > 2, and the child is flagged. Child [A,B,C] with parent [A] gives a union of 3,
            // which is not flagged.
            if (parentfcaaAsstList.size() > fcaaAsstList.size()) {
                easIdList.add(acctId);
            } else {
                Set<String> asstSet = new HashSet<>(fcaaAsstList);
                asstSet.addAll(parentfcaaAsstList);
                if (asstSet.size() > fcaaAsstList.size()) {
                    easIdList.add(acctId);
                }
            }
        }
        return easIdList;
    }

    private Map<String, List<String>> getAsstMapping(IscService service) {
        Map<String, List<String>> asstMapping = new HashMap<>(16);
        List<Map<String, Object>> resultList = executePageQuery(service, asstSql);
        for (Map<String, Object> asstMap : resultList) {
            String fcaa = (String) asstMap.get("fid");
            String asstId = (String) asstMap.get("asstid");
            asstMapping.putIfAbsent(fcaa, new ArrayList<>(16));
            asstMapping.get(fcaa).add(asstId);
        }
        return asstMapping;
    }
}
