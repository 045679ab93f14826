/*
 * Extends the base aptitude-number validation for supplier approval bills. The check applied to
 * every bill is widened with supplier and entry checks. Bills that carry an application bill are
 * also checked against the aptitude exam, using the new access-flow check or the older one
 * depending on a switch.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

/**
 * Submit checks of the supplier approval bill (srm_supapprove): a valid supplier, no repeated
 * category and material, and with an application bill an audited aptitude exam asking for it.
 */
public class SrmSupApproveValidator extends AbstractSrmAptitudeNoValidator {

    @Override
    protected void validWhenAptitude(ExtendedDataEntity rowDataEntity) {
        // The base check reports a missing supplier. The method continues, so every error on the
        // bill is collected together.
        super.validWhenAptitude(rowDataEntity);
        long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
        // A supplier id of 0 means no supplier, which was already reported above, so the existence
        // check is skipped.
        if (supplierId != 0 && !SrmBillVerifyUtil.verifySupplierId("srm_supapprove", supplierId)) {
            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。", "SrmSupApproveValidator_0", "scm-srm-opplugin"));
        }
        // The entry rows are checked for repeats over the category and material columns.
        Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity"), "category", "material", null);
        if (!(Boolean) resultMap.get("succed")) {
            this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
        }
    }

    @Override
    protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
        // Calling super first runs the full validWhenAptitude above, so bills with an application
        // bill get the same base checks.
        super.validWhenAptitudeIdNoNull(aptitudeId, rowDataEntity);
        // With the new access flow, the aptitude exam must list this bill as a node and match the
        // supplier; otherwise SrmBillVerifyUtil's aptitude check is used.
        Map<String, Object> resultMap = SrmCommonUtil.enableNewAccessFlow()
                ? FlowNodeServiceUtil.verifyAptitudeNo("srm_supapprove", aptitudeId, rowDataEntity.getDataEntity())
                : SrmBillVerifyUtil.verifyAptitudeNo("srm_supapprove", aptitudeId);
        if (!(Boolean) resultMap.get("succed")) {
            this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
        }
    }
}
