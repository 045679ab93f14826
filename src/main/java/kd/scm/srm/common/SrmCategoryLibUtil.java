package kd.scm.srm.common;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * The category library (srm_supcategory): which categories a supplier supplies to which org.
 */
public class SrmCategoryLibUtil {
    /** Category status: exited. */
    private static final String EXITED = "3";

    /**
     * Takes the supplier of a quit bill out of the category library: a full exit (scope 1) from
     * every org, a partial one from the ticked quit orgs and the checked org ids. The rows get
     * status exited and expire now.
     */
    public static Map<String, Object> exitFromCategoryLib(String billKey, long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billKey);
        long supplierId = bill == null ? 0L : SrmCommonUtil.getPkValue(bill.getDynamicObject("supplier"));
        if (supplierId == 0) {
            return SrmCommonUtil.result(false, ResManager.loadKDString("退出单或其供应商不存在。", "SrmCategoryLibUtil_0", "scm-srm-common"));
        }
        QFilter filter = new QFilter("supplier", "=", supplierId).and(new QFilter("auditstatus", "!=", EXITED));
        if (!"1".equals(bill.getString("scope"))) {
            Set<Long> orgIds = new HashSet<>(16);
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (row.getBoolean("isquit") && row.getDynamicObject("quitorg") != null) {
                    orgIds.add(SrmCommonUtil.getPkValue(row.getDynamicObject("quitorg")));
                }
            }
            String checked = bill.getString("checknodeids_tag");
            if (StringUtils.isNotBlank(checked)) {
                for (String orgId : checked.split(",")) {
                    orgIds.add(CommonUtil.parseLong(orgId));
                }
            }
            filter.and(new QFilter("org", "in", orgIds));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("srm_supcategory", "id,auditstatus,expirydate", filter.toArray());
        for (DynamicObject row : rows) {
            row.set("auditstatus", EXITED);
            row.set("expirydate", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(rows);
        return SrmCommonUtil.result(true, "");
    }
}
