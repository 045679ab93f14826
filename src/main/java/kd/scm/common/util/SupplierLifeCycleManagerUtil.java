package kd.scm.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;

/**
 * Supplier life-cycle management: the SRM parameter that switches it on, the organisations a
 * supplier has quit, and admission flows still running.
 */
public class SupplierLifeCycleManagerUtil {

    public static boolean isEnableSupplierLifeCycleManager() {
        return Boolean.TRUE.equals(ParamUtil.getParamObj(ParamUtil.SRM_APPID, "suplifecycle"));
    }

    public static Set<Long> getQuitOrInvalidOrgExcludeCurBillSet(String name, String code, Object billId) {
        return getQuitOrInvalidOrgExcludeCurBillSet(name, code, billId, "A");
    }

    /**
     * The organisations (createorg of srm_supplier_qualifyhouse) where another supplier of the same
     * name or code (by supplier type) has quit or become invalid; the bill's own supplier is left out.
     */
    public static Set<Long> getQuitOrInvalidOrgExcludeCurBillSet(String name, String code, Object billId, String supplierType) {
        Set<Long> orgIds = new HashSet<>(16);
        QFilter match = StringUtils.isNotBlank(name) ? new QFilter("srmsupplier.name", "=", name) : null;
        if (StringUtils.isNotBlank(code)) {
            QFilter codeFilter = new QFilter("srmsupplier." + codeField(supplierType), "=", code);
            match = match == null ? codeFilter : match.or(codeFilter);
        }
        if (match == null) {
            return orgIds;
        }
        QFilter filter = new QFilter("supplier_status", "in",
                Arrays.asList(SupplierLifeCycleConstant.SUPSTATUS_QUIT, SupplierLifeCycleConstant.SUPSTATUS_INVALID))
                .and(new QFilter("srmsupplier", "!=", billId)).and(match);
        for (DynamicObject row : QueryServiceHelper.query("srm_supplier_qualifyhouse", "createorg", new QFilter[]{filter})) {
            orgIds.add(row.getLong("createorg"));
        }
        return orgIds;
    }

    /** Whether an aptitude exam of a supplier with this code (by supplier type) is neither audited nor ended. */
    public static boolean hasUncompletedMulSrmAptitudeBill(String code, String supplierType) {
        return QueryServiceHelper.exists("srm_aptitudeexam", new QFilter[]{new QFilter("supplier." + codeField(supplierType), "=", code)
                .and(new QFilter("auditstatus", "not in", Arrays.asList("C", "F")))});
    }

    /** The srm_supplier field of the code: C an id card, B a DUNS number, else the social credit code. */
    private static String codeField(String supplierType) {
        return "C".equals(supplierType) ? "idcard" : "B".equals(supplierType) ? "dunsnumber" : "societycreditcode";
    }
}
