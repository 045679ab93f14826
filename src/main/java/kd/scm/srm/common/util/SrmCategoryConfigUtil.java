package kd.scm.srm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Category management per purchase org (srm_categoryconfig): an org with an enabled record
 * manages its suppliers by category.
 */
public class SrmCategoryConfigUtil {

    public static boolean isCategoryConfig(long orgId) {
        return orgId != 0 && QueryServiceHelper.exists("srm_categoryconfig",
                new QFilter[]{new QFilter("org", "=", orgId).and(new QFilter("enable", "=", Boolean.TRUE))});
    }
}
