package kd.scm.common.validators;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * A validator that can report a collected message as separate errors, split where the separator
 * (a regular expression) occurs.
 */
public abstract class DealErrorInfoValidator extends AbstractValidator {

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message, String separator) {
        for (String part : message.split(separator)) {
            if (StringUtils.isNotBlank(part)) {
                addErrorMessage(dataEntity, part);
            }
        }
    }
}
