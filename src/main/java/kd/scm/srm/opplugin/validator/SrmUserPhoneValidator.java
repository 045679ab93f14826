/*
 * Checks the format of each entity's phone field. A non-blank value that is not an email is first
 * given a country-code prefix and then verified in a batch call to I18nServiceHelper. A failed
 * verification adds a localized error to that entity. A number that cannot be parsed throws
 * KDBizException, which ends the whole validation. Blank values and email addresses pass
 * unchecked.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.i18n.api.model.TelephoneVerifyResult;
import kd.bos.i18n.mservice.I18nServiceHelper;

/**
 * 协同云-手机号格式校验
 */

public class SrmUserPhoneValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            //非邮箱的账号先补全区号格式再校验
            String phone = data.getString("phone");
            // The account field may hold an email, so emails are skipped because the phone
            // verifier does not apply to them.
            if(StringUtils.isNotBlank(phone) && !StringUtils.isEmail(phone)){
                phone = getFullPhoneFormat(phone);
                // The batch API takes a list, so each number is verified on its own as a
                // one-element list.
                List<String> phoneList = Collections.singletonList(phone);
                String msg = validatePhone(phoneList);
                if (StringUtils.isNotBlank(msg)) {
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    /**
     * Returns the first non-blank verification message wrapped in the localized template. Returns
     * an empty string when every number verifies, or when failures carry no message.
     */
    private String validatePhone(List<String> phoneList) {
        List<TelephoneVerifyResult> resultList = I18nServiceHelper.batchVerifyTelephoneNumber(phoneList);
        StringBuilder msg = new StringBuilder();
        for (TelephoneVerifyResult item : resultList) {
            if (!item.isParseSuccess()) {
                // A parse failure throws instead of returning a message, so one unparsable number
                // aborts validation for all remaining entities.
                throw new KDBizException(item.getParseErrorMsg());
            } else if (!item.isVerifySuccess()) {
                Map<String, String> result = item.getVerifyResult();
                //取提示信息
                String message = CollectionUtils.isEmpty(result) ? "" : result.get("message");
                if (StringUtils.isNotBlank(message)) {
                    msg.append(ResManager.loadResFormat("账号（手机号/邮箱）：%1", "SrmUserPhoneValidator_0", "scm-srm-opplugin",
                            new Object[]{message}));
                    // Returns right after the first message, so later results in the list are
                    // never reported.
                    return msg.toString();
                }
            }
        }
        return msg.toString();
    }

    /**
     * A value that already starts with "+" is kept as it is. A value containing "-" is taken to
     * start with its country code and only gets "+", as in "1-555" becoming "+1-555". Any other
     * value gets the default "+86-", as in "555" becoming "+86-555".
     */
    private String getFullPhoneFormat(String phone) {
        if (!phone.startsWith("+")) {
            if (phone.contains("-")) {
                phone = "+" + phone;
            } else {
                phone = "+86-" + phone;
            }
        }
        return phone;
    }
}
