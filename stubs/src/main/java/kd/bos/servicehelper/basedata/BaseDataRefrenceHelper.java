// Stand-in for the platform's BaseDataRefrenceHelper: finds the entities whose stored records point
// at base-data records.
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.host.Store;

public class BaseDataRefrenceHelper {
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityNumber, Object[] pks,
            Set<String> ignoreRefEntityIds, Object filter, OperateOption option) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            Set<String> entities = Store.referencing(entityNumber, pk);
            if (ignoreRefEntityIds != null) {
                entities.removeAll(ignoreRefEntityIds);
            }
            if (!entities.isEmpty()) {
                result.put(pk, new BaseDataCheckRefrenceResult(String.join(",", entities)));
            }
        }
        return result;
    }
}
