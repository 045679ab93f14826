package kd.scm.common.task;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.scm.common.extpoint.ISupChgFilterService;

/**
 * Default of the supplier change filter: without an extension every change bill may go on.
 */
public class SupChgFilterDefService implements ISupChgFilterService {

    @Override
    public Map<String, Object> supplierChgFilter(long supChgId) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        return result;
    }
}
