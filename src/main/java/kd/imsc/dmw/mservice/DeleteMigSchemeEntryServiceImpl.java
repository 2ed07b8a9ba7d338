/*
 * Runs as a post-SQL upgrade step for EAS migration schemes, inside one new transaction. It first
 * deletes scheme entry rows whose FModel or FAREA is nonzero. It then renumbers the entries of
 * schemes that have no nonzero execution sort number: it writes each entry's default sort number,
 * and then re-reads the entries and ranks them per scheme into execution numbers. The outcome of
 * the delete is reported through the shared UpgradeResult and message builder, and any exception
 * rolls the whole step back.
 */
package kd.imsc.dmw.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * @description 删除迁移方案行数据
 */
public class DeleteMigSchemeEntryServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(DeleteMigSchemeEntryServiceImpl.class);

	/**
	 * The result starts as successful. A failed delete only clears the success flag, and
	 * updateEntry still runs and commits. Any exception marks the transaction for rollback and is
	 * rethrown as DmwBizException, so no result is returned.
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String version, String expression, String dbRouteKey, String sqlFileName) {
		UpgradeResult upgradeResult = new UpgradeResult();
		upgradeResult.setSuccess(true);
		StringBuilder msg = new StringBuilder(ResManager.loadKDString("EAS迁移方案开始升级", "DeleteMigSchemeEntryServiceImpl_0", "imsc-dmw-platform", new Object[0]));
		// The delete and the renumbering share this new transaction, so a failure while
		// renumbering also undoes the delete.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				deleteEntry(upgradeResult, msg);
				updateEntry();
			} catch (Exception ex) {
				logger.error(ex);
				handle.markRollback();
				throw new DmwBizException(ex.getMessage(), ex);
			}
		}
		// The builder already holds the start line and the delete outcome, so this log replaces
		// the partial one set in deleteEntry.
		msg.append('\n').append(ResManager.loadKDString("EAS迁移方案升级结束", "DeleteMigSchemeEntryServiceImpl_1", "imsc-dmw-platform", new Object[0]));
		upgradeResult.setLog(msg.toString());
		return upgradeResult;
	}

	public void deleteEntry(UpgradeResult upgradeResult, StringBuilder msg) {
		// Selects the same rows the delete below removes; the collected fid values serve only to
		// decide whether there is anything to delete.
		String sqlSelect = "SELECT fentryid,fid FROM t_dmw_scheme_eas_entry WHERE FModel != 0 OR FAREA != 0";
		List<Long> idList = new ArrayList<Long>(8);
		try (kd.bos.algo.DataSet idDataSet = DB.queryDataSet(DeleteMigSchemeEntryServiceImpl.class.getName(), DBRoute.of("imsc"), sqlSelect)) {
			while (idDataSet.hasNext()) {
				Row row = idDataSet.next();
				idList.add(row.getLong("fid"));
			}
			// With no matching rows, nothing is deleted and neither the message nor the log is
			// touched.
			if (idList.isEmpty()) {
				return;
			}
			// The subquery repeats the selection condition instead of using the collected ids, so
			// the rows are chosen again at delete time.
			String sqlDelete = "DELETE FROM t_dmw_scheme_eas_entry WHERE fentryid IN (SELECT fentryid FROM t_dmw_scheme_eas_entry WHERE FModel != 0 OR FAREA != 0)";
			boolean isSuccess = DB.execute(DBRoute.of("imsc"), sqlDelete, new Object[0]);
			// A false return does not throw: the result is flagged as failed, the request trace id
			// goes into the error text, and the caller carries on.
			if (!isSuccess) {
				upgradeResult.setSuccess(false);
				String traceId = RequestContext.get().getTraceId();
				upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("EAS迁移方案删除领域、模块分录行数据失败，tracdid: [%s],请查询monitor日志分析详情", "DeleteMigSchemeEntryServiceImpl_2", "imsc-dmw-platform", new Object[0]), traceId));
			} else {
				msg.append('\n').append(ResManager.loadKDString("EAS迁移方案删除领域、模块分录行数据成功", "DeleteMigSchemeEntryServiceImpl_3", "imsc-dmw-platform", new Object[0]));
			}
			upgradeResult.setLog(msg.toString());
		}
	}

	public void updateEntry() {
		List<Long> idListUpdate = new ArrayList<Long>(8);
		// Keeps schemes whose entries all have execution sort number 0, including schemes with no
		// entries, because the NOT IN subquery lists only schemes that have some nonzero entry.
		String sqlSelectNotin = "SELECT FID FROM t_dmw_scheme_eas where fid not in (SELECT fid FROM t_dmw_scheme_eas_entry WHERE fsortnumexec!=0 GROUP BY fid)";
		try (kd.bos.algo.DataSet idUpdateDataSet = DB.queryDataSet(DeleteMigSchemeEntryServiceImpl.class.getName(), DBRoute.of("imsc"), sqlSelectNotin)) {
			while (idUpdateDataSet.hasNext()) {
				Row row = idUpdateDataSet.next();
				idListUpdate.add(row.getLong("fid"));
			}
			if (idListUpdate.isEmpty()) {
				return;
			}
			// Defaults must be written first, because updateEntryExecNum reads fsortnumdefault
			// back from the table to rank the entries.
			updateEntryDefNum(idListUpdate);
			updateEntryExecNum(idListUpdate);
		}
	}

	public void updateEntryDefNum(List<Long> idListUpdate) {
		// Scheme ids are Longs appended directly into the IN list; the caller returns early on an
		// empty list, so the last id always closes the clause.
		StringBuilder sqlUpdate = new StringBuilder("UPDATE t_dmw_scheme_eas_entry SET fsortnumdefault=? WHERE fentryid=? and fid in (");
		for (int i = 0; i < idListUpdate.size(); i++) {
			if (i != idListUpdate.size() - 1) {
				sqlUpdate.append(idListUpdate.get(i)).append(',');
			} else {
				sqlUpdate.append(idListUpdate.get(i)).append(')');
			}
		}
		Map<String, String> migObjIdDefNumMap = getMigObjIdDefNumMap();
		Map<String, Map<String, String>> entryMigObjMap = getEntryMigObjMap();
		List<Object[]> paramList = new ArrayList<Object[]>(8);
		// One parameter row is built for every entry in the table, not only the chosen schemes;
		// the fid IN clause makes rows from other schemes match nothing.
		for (Entry<String, Map<String, String>> entry : entryMigObjMap.entrySet()) {
			String entryId = entry.getKey();
			String migObjId = entry.getValue().get("fmigrateobject");
			// An entry whose migration object has no computed default gets an empty string, which
			// compareDefSortNum later treats as non-numeric.
			String sortNumDef = (migObjIdDefNumMap.get(migObjId) != null) ? migObjIdDefNumMap.get(migObjId) : "";
			paramList.add(new Object[] { sortNumDef, Long.valueOf(entryId) });
		}
		DB.executeBatch(DBRoute.of("imsc"), sqlUpdate.toString(), paramList);
	}

	/**
	 * Ranks entries within each scheme by their default sort number, comparing the module part
	 * before the dot as a number and the rest as strings.
	 */
	public void updateEntryExecNum(List<Long> idListUpdate) {
		Map<String, Map<String, String>> entryMigObjMap = getEntryMigObjMap();
		Comparator<Map.Entry<String, String>> valueComparator = (e1, e2) -> compareDefSortNum(e1.getValue(), e2.getValue());
		Map<String, Integer> entryExecNumMap = new HashMap<String, Integer>(8);
		for (int i = 0; i < idListUpdate.size(); i++) {
			// The TreeMap orders each scheme's entries by entry id as text; because
			// Collections.sort is stable, entries with equal defaults keep that id order.
			TreeMap<String, String> treeMap = new TreeMap<String, String>();
			for (Entry<String, Map<String, String>> entry : entryMigObjMap.entrySet()) {
				String entryId = entry.getKey();
				String schemeId = entry.getValue().get("fid");
				String defSortNum = entry.getValue().get("fsortnumdefault");
				if (schemeId.equals(idListUpdate.get(i).toString())) {
					treeMap.put(entryId, defSortNum);
				}
			}
			List<Map.Entry<String, String>> sortedList = new LinkedList<Map.Entry<String, String>>(treeMap.entrySet());
			Collections.sort(sortedList, valueComparator);
			if (sortedList.isEmpty()) {
				continue;
			}
			// entries sharing the same default sort number get the same execution number
			int sortNumExec = 1;
			entryExecNumMap.put(sortedList.get(0).getKey(), Integer.valueOf(sortNumExec));
			for (int j = 1; j < sortedList.size(); j++) {
				Map.Entry<String, String> entryPre = sortedList.get(j - 1);
				Map.Entry<String, String> entry = sortedList.get(j);
				// Dense ranking example: defaults "2.001", "10.001", "2.001" sort to 2.001, 2.001,
				// 10.001 and get 1, 1, 2.
				if (Objects.equals(entry.getValue(), entryPre.getValue())) {
					entryExecNumMap.put(entry.getKey(), Integer.valueOf(sortNumExec));
					continue;
				}
				entryExecNumMap.put(entry.getKey(), Integer.valueOf(++sortNumExec));
			}
		}
		String sqlUpdate = "UPDATE t_dmw_scheme_eas_entry SET fsortnumexec=? WHERE fentryid=?";
		List<Object[]> paramList = new ArrayList<Object[]>(8);
		for (Entry<String, Integer> entry : entryExecNumMap.entrySet()) {
			String entryId = entry.getKey();
			Integer sortNum = entry.getValue();
			paramList.add(new Object[] { sortNum, Long.valueOf(entryId) });
		}
		DB.executeBatch(DBRoute.of("imsc"), sqlUpdate, paramList);
	}

	/**
	 * Compares the text before the first dot as a decimal, so "2.001" sorts before "10.001", where
	 * a plain string compare would reverse them. Equal or non-numeric heads, including the empty
	 * string, fall back to a whole-string compare; the three-digit padding keeps object parts in
	 * numeric order there, e.g. "3.002" before "3.010".
	 */
	private static int compareDefSortNum(String a, String b) {
		String headA = a.indexOf('.') < 0 ? a : a.substring(0, a.indexOf('.'));
		String headB = b.indexOf('.') < 0 ? b : b.substring(0, b.indexOf('.'));
		try {
			int c = new BigDecimal(headA).compareTo(new BigDecimal(headB));
			if (c != 0) {
				return c;
			}
		} catch (NumberFormatException e) {
			// not numeric, compare as text
		}
		return a.compareTo(b);
	}

	/**
	 * Maps each migration object id to its module's sort number, a dot, and the object's own sort
	 * number padded to three digits; e.g. module "12" and object "5" give "12.005".
	 */
	public Map<String, String> getMigObjIdDefNumMap() {
		List<Map<String, String>> migObjMapList = getMigObjMapList();
		Map<String, String> moduleIdNumMap = getModuleIdNumMap();
		Map<String, String> migObjIdNumMap = migObjMapList.get(0);
		Map<String, String> migObjIdGroupMap = migObjMapList.get(1);
		Map<String, String> migObjIdDefNumMap = new HashMap<String, String>(8);
		for (Entry<String, String> entry : migObjIdGroupMap.entrySet()) {
			String migObjId = entry.getKey();
			String groupId = entry.getValue();
			StringBuilder groupSortNum = new StringBuilder(moduleIdNumMap.get(groupId));
			StringBuilder objSortnum = new StringBuilder(migObjIdNumMap.get(migObjId));
			StringBuilder sortnumDefault = groupSortNum.append('.').append(getThreeDigit(objSortnum));
			migObjIdDefNumMap.put(migObjId, sortnumDefault.toString());
		}
		return migObjIdDefNumMap;
	}

	/**
	 * Pads the builder in place with leading zeros to three characters: "7" becomes "007" and "42"
	 * becomes "042". Empty values and values of three or more characters are returned unchanged.
	 */
	public String getThreeDigit(StringBuilder objSortNum) {
		switch (objSortNum.length()) {
		case 1:
			objSortNum.insert(0, "00");
			break;
		case 2:
			objSortNum.insert(0, "0");
			break;
		}
		return String.valueOf(objSortNum);
	}

	public Map<String, String> getModuleIdNumMap() {
		Map<String, String> map = new HashMap<String, String>(8);
		String sqlSelect = "SELECT fid,fsortnum FROM t_dmw_module";
		try (kd.bos.algo.DataSet idDataSet = DB.queryDataSet(DeleteMigSchemeEntryServiceImpl.class.getName(), DBRoute.of("imsc"), sqlSelect)) {
			while (idDataSet.hasNext()) {
				Row row = idDataSet.next();
				map.put(row.getString("fid"), row.getString("fsortnum"));
			}
		}
		return map;
	}

	/**
	 * Returns exactly two maps keyed by migration object id: index 0 holds sort numbers and index
	 * 1 holds group ids. getMigObjIdDefNumMap relies on this order.
	 */
	public List<Map<String, String>> getMigObjMapList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>(8);
		Map<String, String> mapIdNum = new HashMap<String, String>(8);
		Map<String, String> mapIdGroup = new HashMap<String, String>(8);
		String sqlSelect = "SELECT fid,fsortnum,fgroupid FROM t_dmw_migration_easobject";
		try (kd.bos.algo.DataSet idDataSet = DB.queryDataSet(DeleteMigSchemeEntryServiceImpl.class.getName(), DBRoute.of("imsc"), sqlSelect)) {
			while (idDataSet.hasNext()) {
				Row row = idDataSet.next();
				mapIdNum.put(row.getString("fid"), row.getString("fsortnum"));
				mapIdGroup.put(row.getString("fid"), row.getString("fgroupid"));
			}
			list.add(mapIdNum);
			list.add(mapIdGroup);
		}
		return list;
	}

	/**
	 * Maps every entry id in the whole table, across all schemes, to its migrate object, default
	 * and execution sort numbers and scheme id, all as strings; both numbering methods filter it
	 * themselves.
	 */
	public Map<String, Map<String, String>> getEntryMigObjMap() {
		Map<String, Map<String, String>> entryMigObjMap = new HashMap<String, Map<String, String>>(8);
		String sqlSelect = "SELECT fentryid,fmigrateobject,fsortnumdefault,fsortnumexec,fid FROM t_dmw_scheme_eas_entry";
		try (kd.bos.algo.DataSet idDataSet = DB.queryDataSet(DeleteMigSchemeEntryServiceImpl.class.getName(), DBRoute.of("imsc"), sqlSelect)) {
			while (idDataSet.hasNext()) {
				Map<String, String> map = new HashMap<String, String>(4);
				Row row = idDataSet.next();
				map.put("fmigrateobject", row.getString("fmigrateobject"));
				map.put("fsortnumdefault", row.getString("fsortnumdefault"));
				map.put("fsortnumexec", row.getString("fsortnumexec"));
				map.put("fid", row.getString("fid"));
				entryMigObjMap.put(row.getString("fentryid"), map);
			}
		}
		return entryMigObjMap;
	}
}
