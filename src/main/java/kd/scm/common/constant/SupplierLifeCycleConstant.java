package kd.scm.common.constant;

/**
 * Life-cycle status codes of a supplier (supplier_status of srm_supplier, bd_supplier and
 * srm_supplier_qualifyhouse).
 */
public class SupplierLifeCycleConstant {
    /** 潜在 */
    public static final String SUPSTATUS_POTENTIAL = "1";
    /** 合格 */
    public static final String SUPSTATUS_NORMAL = "2";
    /** 退出 */
    public static final String SUPSTATUS_QUIT = "3";
    /** 失效 */
    public static final String SUPSTATUS_INVALID = "4";
}
