/*
 * Rechecks a supplier quit bill at audit time with two SrmBillVerifyUtil checks. Each check adds
 * its own error, so one bill can collect both messages.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.srm.common.SrmBillVerifyUtil;

public class SrmSupQuitAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity data : dataEntities){
            String checknodeids_tag = data.getDataEntity().getString("checknodeids_tag");
            String scope = data.getDataEntity().getString("scope");
            DynamicObjectCollection rows  = data.getDataEntity().getDynamicObjectCollection("entryentity");
            // The supplier and organization names are read only to fill the %1 and %2 placeholders
            // of the first message.
            String supplier_name = data.getDataEntity().getString("supplier.name");

            String org_name =  data.getDataEntity().getString("org.name");
            //供应商(%1)，采购组织(%2)已经被整体退出，不允许再次审核。
            if (!SrmBillVerifyUtil.quitOrgValid(data.getDataEntity())) {
                // loadKDString supplies the localized template, and loadResFormat then fills it
                // with the supplier and organization names.
                this.addErrorMessage(data, ResManager.loadResFormat(ResManager.loadKDString("供应商(%1)，采购组织(%2)已经被整体退出，不允许再次审核。", "SrmSupQuitAuditValidator_01", "scm-srm-opplugin", new Object[0]), "SrmSupQuitAuditValidator_01", "scm-srm-opplugin", new Object[]{supplier_name, org_name}));
            }
            // The entry rows are judged together with scope and checknodeids_tag for the
            // srm_supquit entity. A failure is reported as a missing valid quit organization for a
            // partial quit.
            if (!SrmBillVerifyUtil.verifyQuitOrgEntry("srm_supquit", rows, scope, checknodeids_tag)) {
                this.addErrorMessage(data, ResManager.loadKDString("部分退出时，请录入有效退出组织 。", "SrmSupQuitAuditValidator_02", "scm-srm-opplugin", new Object[0]));
            }


        }
    }
}
