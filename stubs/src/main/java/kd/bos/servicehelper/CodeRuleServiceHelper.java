// Stand-in for the platform's CodeRuleServiceHelper: bill numbers per entity, a prefix made from the
// entity name and a running counter.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        int next = COUNTERS.merge(entityNumber, 1, Integer::sum);
        String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase();
        return String.format("%s-%06d", prefix, next);
    }
}
