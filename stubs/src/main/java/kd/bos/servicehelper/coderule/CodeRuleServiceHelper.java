// Stand-in for the platform's coding rule service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One rule for every entity: the entity key in upper case, "-", and a running number of six digits
 * (DMW_REPAIR_LOG-000001).
 */
public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SERIALS = new ConcurrentHashMap<>();

    public static String getNumber(String entity, DynamicObject data, Object orgId) {
        long serial = SERIALS.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entity.toUpperCase(), serial);
    }
}
