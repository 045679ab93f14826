package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Application parameters: one srm_sysparam record per application (appid), its fields the
 * parameters; without a record the fields' defaults apply.
 */
public class ParamUtil {
    public static final String SRM_APPID = "XV1IC150UR4";

    public static Object getParamObj(String appId, String key) {
        return getParamRecord(appId).get(key);
    }

    /** The parameter as text, or null when it is not set. */
    public static String getSysCtrlParam(String appId, String key) {
        Object value = getParamObj(appId, key);
        return value == null ? null : String.valueOf(value);
    }

    public static DynamicObject getParamRecord(String appId) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("srm_sysparam", "id", new QFilter[]{new QFilter("appid", "=", appId)});
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject("srm_sysparam");
            param.set("appid", appId);
        }
        return param;
    }
}
