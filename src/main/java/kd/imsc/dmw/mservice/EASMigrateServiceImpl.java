/*
 * Answers, for a business scope and a list of organization ids, each organization's migration
 * control deadline as a yyyy-MM-dd string, wrapped in a success or failure map. A blank scope or
 * an empty id list returns a failure map with a message. Otherwise every requested organization
 * appears under "data", with null when no control record covers it.
 */
package kd.imsc.dmw.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 迁移实现类
 */
public class EASMigrateServiceImpl {

	private static final Log logger = LogFactory.getLog(EASMigrateServiceImpl.class);

	public Map<String, Object> getControlDateByOrg(String bizScope, List<Long> orgIds) {
		logger.info("微服务迁移反结账控制开始  业务领域：{}", bizScope);
		if (StringUtils.isBlank(bizScope)) {
			return fail(ResManager.loadKDString("参数bizScope 为空", "EASMigrateServiceImpl_0", "imsc-dmw-platform", new Object[0]));
		}
		if (CollectionUtils.isEmpty(orgIds)) {
			return fail(ResManager.loadKDString("参数orgIds 为空", "EASMigrateServiceImpl_1", "imsc-dmw-platform", new Object[0]));
		}
		QFilter qFilter = new QFilter("bizscope", "=", bizScope).and("orgs.fbasedataid.id", "in", orgIds);
		DynamicObjectCollection objs = QueryServiceHelper.query("dmw_migration_control", "bizscope,orgs.fbasedataid.id,deadline,id", new QFilter[] { qFilter });
		Map<String, Object> returnMap = success();
		returnMap.put("data", new HashMap<>());
		if (CollectionUtils.isNotEmpty(objs)) {
			// An organization covered by several control records keeps the first non-blank date,
			// via dealMultiValue. Only ids from orgIds can come back, because the filter restricts
			// them.
			Map<Long, String> collect = objs.stream().collect(Collectors.toMap(obj -> Long.valueOf(obj.getLong("orgs.fbasedataid.id")), obj -> DateUtils.format(obj.getDate("deadline"), "yyyy-MM-dd"), (first, second) -> dealMultiValue(first, second)));

			((Map)returnMap.get("data")).putAll(collect);
		}
		Map<Long, String> data = (Map<Long, String>)returnMap.get("data");
		// Fills the gaps so that callers can look up any requested id; "data" is a HashMap, so
		// null values are allowed.
		orgIds.stream().forEach(org -> {
					if (!data.containsKey(org)) {
						data.put(org, null);
					}
				});
		returnMap.put("data", data);

		return returnMap;
	}

	/**
	 * A blank first value yields the second; otherwise the first wins, even when the second is
	 * non-blank.
	 */
	private String dealMultiValue(String first, String second) {
		if (kd.bos.util.StringUtils.isBlank(first)) {
			return second;
		}
		return first;
	}

	/**
	 * Status "1" goes with success true here, and status "0" with false in fail; only fail adds a
	 * "message" entry.
	 */
	public static Map<String, Object> success() {
		Map<String, Object> result = new HashMap<>(2);
		result.put("success", Boolean.TRUE);
		result.put("status", "1");
		return result;
	}

	public static Map<String, Object> fail(String msg) {
		Map<String, Object> result = new HashMap<>(2);
		result.put("success", Boolean.FALSE);
		result.put("status", "0");
		result.put("message", msg);
		return result;
	}
}
