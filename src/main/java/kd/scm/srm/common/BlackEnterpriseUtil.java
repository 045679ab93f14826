package kd.scm.srm.common;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Effects of enterprise blacklist bills (srm_blackenterprise) on the suppliers they name.
 */
public class BlackEnterpriseUtil {

    /**
     * On audit of a blacklisting (blacktype 1) the bill's supplier (srm_supplier) and its master
     * data supplier (bdsupplier, else the supplier's) are disabled.
     */
    public static void auditUpdateSup(DynamicObject[] bills) {
        Set<Long> srmIds = new HashSet<>(16);
        Set<Long> bdIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            DynamicObject supplier = bill.getDynamicObject("supplier");
            if (!"1".equals(bill.getString("blacktype")) || supplier == null) {
                continue;
            }
            srmIds.add(SrmCommonUtil.getPkValue(supplier));
            long bdId = SrmCommonUtil.getPkValue(bill.getDynamicObject("bdsupplier"));
            bdIds.add(bdId != 0 ? bdId : supplier.getLong("supplier.id"));
        }
        disable("srm_supplier", srmIds);
        disable("bd_supplier", bdIds);
    }

    private static void disable(String entity, Set<Long> ids) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id,enable", new QFilter("id", "in", ids).toArray());
        for (DynamicObject obj : objs) {
            obj.set("enable", "0");
        }
        SaveServiceHelper.save(objs);
    }
}
