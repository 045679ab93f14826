package kd.scm.srm.opplugin.supplierchange;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.scm.common.extpoint.ISupChgFilterService;

/** A customer's extension of the change filter, registered before the default: a disabled supplier may not change. */
public class DisabledSupplierChgFilter implements ISupChgFilterService {
    @Override
    public Map<String, Object> supplierChgFilter(long supChgId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(supChgId, "srm_supchange");
        return "0".equals(bill.getString("supplier.enable")) ? Map.of("success", false, "message", "供应商已停用。") : Map.of("success", true);
    }
}
