package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Base of the validators of bills that follow an aptitude exam (aptitudeno, the application
 * bill): each bill goes to validWhenAptitudeIdIsNull or validWhenAptitudeIdNoNull, whose base
 * versions run the base check validWhenAptitude.
 */
public abstract class AbstractSrmAptitudeNoValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            long aptitudeId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("aptitudeno"));
            if (aptitudeId == 0) {
                validWhenAptitudeIdIsNull(aptitudeId, rowDataEntity);
            } else {
                validWhenAptitudeIdNoNull(aptitudeId, rowDataEntity);
            }
        }
    }

    /** Bill without an application bill (simple flow). */
    protected void validWhenAptitudeIdIsNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
        validWhenAptitude(rowDataEntity);
    }

    /** Bill with an application bill. */
    protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
        validWhenAptitude(rowDataEntity);
    }

    /** Base check of every bill: the supplier is entered. */
    protected void validWhenAptitude(ExtendedDataEntity rowDataEntity) {
        if (rowDataEntity.getDataEntity().getDynamicObject("supplier") == null) {
            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请录入供应商。", "AbstractSrmAptitudeNoValidator_0", "scm-srm-opplugin"));
        }
    }
}
