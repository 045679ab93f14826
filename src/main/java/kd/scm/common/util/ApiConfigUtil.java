package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Whether an integration with another system is set up: an enabled API configuration record
 * (pbd_apiconfig) of that system type. Without one the integration stays off.
 */
public class ApiConfigUtil {

    /** EAS integration of base data (suppliers). */
    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    /** EAS integration of the supply chain (SCM) documents. */
    public static boolean hasEASScmConfig() {
        return hasConfig("EASSCM");
    }

    private static boolean hasConfig(String systemType) {
        return QueryServiceHelper.exists("pbd_apiconfig",
                new QFilter[]{new QFilter("systemtype", "=", systemType).and(new QFilter("enable", "=", Boolean.TRUE))});
    }
}
