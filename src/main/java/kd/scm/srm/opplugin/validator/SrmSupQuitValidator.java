/*
 * Validates a supplier quit bill on submit with four independent checks. The supplier and
 * purchasing organization must not already be wholly quit, quitorg values must not repeat across
 * entry rows, the supplier must pass the srm_supquit check, and the quit-organization entries must
 * be valid for the scope. Each failing check adds its own error, and none stops the later ones.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;

public class SrmSupQuitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity data : dataEntities){
            // Turns the supplier reference into the id used by the supplier check further down.
            long supplierId = SrmCommonUtil.getPkValue(data.getDataEntity().getDynamicObject("supplier"));
            String checknodeids_tag = data.getDataEntity().getString("checknodeids_tag");
            String scope = data.getDataEntity().getString("scope");
            String supplier_name = data.getDataEntity().getString("supplier.name");
            String org_name =  data.getDataEntity().getString("org.name");
            DynamicObjectCollection rows  = data.getDataEntity().getDynamicObjectCollection("entryentity");
            // 供应商(%1)，采购组织(%2)已经被整体退出，不允许再次提交。
            if (!SrmBillVerifyUtil.quitOrgValid(data.getDataEntity())) {
                this.addErrorMessage(data, ResManager.loadResFormat(ResManager.loadKDString("供应商(%1)，采购组织(%2)已经被整体退出，不允许再次提交。", "SrmSupQuitValidator_02", "scm-srm-opplugin", new Object[0]), "SrmSupQuitValidator_02", "scm-srm-opplugin", new Object[]{supplier_name, org_name}));
            }
            // Rows are checked for repeated quitorg values. The answer map must hold a Boolean
            // under succed, since it is unboxed on the next line, and its message becomes the
            // error text.
            Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "quitorg", null, null);
            if (!(Boolean) resultMap.get("succed")) {
                this.addErrorMessage(data, resultMap.get("message").toString());
            }

            // The failure message says the supplier is missing, unaudited or disabled.
            if (!SrmBillVerifyUtil.verifySupplierId("srm_supquit", supplierId)) {
                this.addErrorMessage(data, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。", "SrmSupQuitValidator_0", "scm-srm-opplugin", new Object[0]));
            }

            if (!SrmBillVerifyUtil.verifyQuitOrgEntry("srm_supquit", rows, scope, checknodeids_tag)) {
                this.addErrorMessage(data, ResManager.loadKDString("部分退出时，请录入有效退出组织 。", "SrmSupQuitValidator_3", "scm-srm-opplugin", new Object[0]));
            }
        }
    }
}
