package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.SrmSupplierStatusEnum;

/**
 * Audit checks of the supplier registration (srm_supplierreg): only a submitted registration is
 * audited, and its origin picks the data-handle task, so it must be set.
 */
public class SrmSupplierRegAuditSplitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject reg = rowDataEntity.getDataEntity();
            if (!SrmSupplierStatusEnum.SUBMIT.getValue().equals(reg.getString("auditstatus"))) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("注册资料{0}不是已提交状态，不能审核。", "SrmSupplierRegAuditSplitValidator_0", "scm-srm-opplugin", reg.getString("name")));
            }
            if (StringUtils.isBlank(reg.getString("origin"))) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("注册资料{0}的来源为空，不能审核。", "SrmSupplierRegAuditSplitValidator_1", "scm-srm-opplugin", reg.getString("name")));
            }
        }
    }
}
