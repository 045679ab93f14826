/*
 * Runs the shared supplier registration check SrmCommonValidator.supRegValidator on each data
 * entity. When its "succed" flag is false, the entry under "message" is added as that entity's
 * error.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonValidator;
import kd.scm.common.validators.DealErrorInfoValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @描述 注册资料校验
 */
@SdkDeprecated
public class SrmSupplierRegValidator extends DealErrorInfoValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            Map<String, Object> resultMap = SrmCommonValidator.supRegValidator(extendedDataEntity);
            // The map's "message" value is turned into a string with String.valueOf before it is
            // added as the error.
            if (!(boolean)resultMap.get("succed")) {
                this.addErrorMessage(extendedDataEntity, String.valueOf(resultMap.get("message")));
            }
        }
    }
}
