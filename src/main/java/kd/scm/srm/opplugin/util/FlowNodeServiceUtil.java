package kd.scm.srm.opplugin.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;

/**
 * Access nodes of the new access flow as the follow-up bills of an aptitude exam see them.
 */
public class FlowNodeServiceUtil {

    /**
     * New access flow: the aptitude exam is audited and not ended, one of its access nodes
     * (entry_node) is this kind of bill, and it is about the bill's supplier.
     */
    public static Map<String, Object> verifyAptitudeNo(String billKey, long aptitudeId, DynamicObject bill) {
        DynamicObject aptitude = BusinessDataServiceHelper.loadSingle(aptitudeId, "srm_aptitudeexam");
        Map<String, Object> result = SrmBillVerifyUtil.verifyAptitudeState(aptitude);
        if (!(Boolean) result.get("succed")) {
            return result;
        }
        boolean hasNode = false;
        for (DynamicObject row : aptitude.getDynamicObjectCollection("entry_node")) {
            DynamicObject node = row.getDynamicObject("accessnode");
            DynamicObject bizobject = node == null ? null : node.getDynamicObject("bizobject");
            hasNode = hasNode || (bizobject != null && billKey.equals(bizobject.getString("number")));
        }
        if (!hasNode) {
            result.put("succed", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("资质审查单{0}的准入节点不包含{1}。", "FlowNodeServiceUtil_0", "scm-srm-opplugin",
                    aptitude.getString("billno"), EntityMetadataCache.getDataEntityType(billKey).getDisplayName()));
        } else if (SrmCommonUtil.getPkValue(aptitude.getDynamicObject("supplier")) != SrmCommonUtil.getPkValue(bill.getDynamicObject("supplier"))) {
            result.put("succed", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("供应商与资质审查单{0}的供应商不一致。", "FlowNodeServiceUtil_1", "scm-srm-opplugin",
                    aptitude.getString("billno")));
        }
        return result;
    }
}
