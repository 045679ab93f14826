package kd.scm.common.util;

/**
 * The SRM parameter that switches on the supplier version of registration (accounts by newphone
 * and newemail, duplicate checks against users, registrations and experts).
 */
public class SrmSupplierVersionUtil {

    public static boolean isEnableSupplieSrmVersion() {
        return Boolean.TRUE.equals(ParamUtil.getParamObj(ParamUtil.SRM_APPID, "supplierversion"));
    }
}
