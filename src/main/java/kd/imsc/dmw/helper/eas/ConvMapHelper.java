/*
 * Builds a QFilter for universal convert records that apply to an EAS bill's accounting
 * organisations. A record matches if it has no organisation, or if its organisation set contains
 * every organisation of the bill. Every dmw_universal_convert record is loaded and checked in
 * memory.
 */
package kd.imsc.dmw.helper.eas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvMapHelper {

    /**
     * 获取eas数据的的组织Filter，判断是否匹配通用转换中的映射组织
     * 
     * @param easOrges eas单据的核算组织分录
     * @return 过滤出，所有匹配核算组织，的通用转换中的映射组织。
     */
    public static QFilter getEasOrgFilter(DynamicObjectCollection easOrges) {
        if (easOrges == null || easOrges.isEmpty()) {
            // A bill with no organisation rows can only match convert records that have no
            // organisation themselves.
            return QFilter.isNull("org.fbasedataid.id");
        }

        // Entries whose base data is null are skipped. If every entry is null, this set stays
        // empty, and containsAll then holds for every convert record.
        Set<Object> orgIds = new HashSet<>(8);
        for (DynamicObject item : easOrges) {
            DynamicObject easOrg = item.getDynamicObject("fbasedataid");
            if (easOrg != null) {
                orgIds.add(easOrg.getPkValue());
            }
        }

        // 满足这个条件的通用转换id
        List<Object> univIds = new ArrayList<>(8);

        DynamicObject[] univConvert = BusinessDataServiceHelper.load("dmw_universal_convert",
            "id,number,org,org.fbasedataid.id", new QFilter[] {});

        for (DynamicObject item : univConvert) {
            DynamicObjectCollection mulBase = (DynamicObjectCollection)item.get("org");
            Set<Object> tempOrgIds = new HashSet<>(8);
            for (DynamicObject base : mulBase) {
                DynamicObject easOrg = base.getDynamicObject("fbasedataid");
                if (easOrg != null) {
                    tempOrgIds.add(easOrg.getPkValue());
                }
            }
            // This is a superset test. For example, bill organisations {1,2} match a record
            // holding {1,2,3}, but do not match one holding only {1}.
            if (tempOrgIds.containsAll(orgIds)) {
                univIds.add(item.getPkValue());
            }
        }
        // Records without an organisation are OR-ed in, so they apply to any bill.
        QFilter qFilter = QFilter.isNull("org.fbasedataid.id");
        qFilter.or(new QFilter("id", "in", univIds));

        return qFilter;
    }
}
