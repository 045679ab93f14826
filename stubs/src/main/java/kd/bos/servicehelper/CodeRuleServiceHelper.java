// Stand-in for the platform's CodeRuleServiceHelper: bill numbers per entity, a prefix made from the
// entity name and a running counter that starts past the numbers already stored for that entity.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase() + "-";
        String field = Metadata.billNoField(entityNumber);
        int last = COUNTERS.getOrDefault(entityNumber, 0);
        if (Metadata.type(entityNumber).getProperty(field) != null) {
            for (DynamicObject stored : Store.load(entityNumber, null, null)) {
                String number = stored.getString(field);
                if (number != null && number.matches(prefix + "\\d{1,9}")) {
                    last = Math.max(last, Integer.parseInt(number.substring(prefix.length())));
                }
            }
        }
        COUNTERS.put(entityNumber, last + 1);
        return String.format("%s%06d", prefix, last + 1);
    }
}
