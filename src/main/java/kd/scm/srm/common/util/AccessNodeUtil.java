package kd.scm.srm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Access nodes of the new access flow (srm_accessnode): each node is one bill (bizobject) of the
 * flow; ismust "1" marks a node every aptitude exam goes through.
 */
public class AccessNodeUtil {

    /** Nodes keyed by their bill number, optionally narrowed by filter and by ismust (null: all). */
    public static Map<String, DynamicObject> getNodeNumberMap(QFilter filter, String ismust) {
        QFilter[] filters = {filter, ismust == null ? null : new QFilter("ismust", "=", ismust)};
        Map<String, DynamicObject> nodes = new HashMap<>(16);
        for (DynamicObject node : BusinessDataServiceHelper.load("srm_accessnode", "id,number,bizobject,ismust", filters)) {
            DynamicObject bizobject = node.getDynamicObject("bizobject");
            if (bizobject != null) {
                nodes.put(bizobject.getString("number"), node);
            }
        }
        return nodes;
    }
}
