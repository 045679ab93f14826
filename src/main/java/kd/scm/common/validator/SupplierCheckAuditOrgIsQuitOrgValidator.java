package kd.scm.common.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;

/**
 * With supplier life-cycle management on, a registration of a supplier that already exists and has
 * quit some organisations may only apply for one of those organisations.
 */
public class SupplierCheckAuditOrgIsQuitOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Set<Long> quitOrgs = SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgExcludeCurBillSet(bill.getString("name"),
                    bill.getString("societycreditcode"), bill.getPkValue());
            if (!quitOrgs.isEmpty() && !quitOrgs.contains(bill.getLong("org_id"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("供应商{0}已存在，申请组织{1}不是其已退出或失效的组织，无法注册。",
                        "SupplierCheckAuditOrgIsQuitOrgValidator_0", "scm-srm-common", bill.getString("name"), bill.getString("org.name")));
            }
        }
    }
}
