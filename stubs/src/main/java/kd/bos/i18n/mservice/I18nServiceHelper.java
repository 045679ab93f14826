// Stand-in for the platform's I18nServiceHelper: checks phone numbers written "+<country code>-<number>"
// with libphonenumber.
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import kd.bos.i18n.api.model.TelephoneVerifyResult;

public class I18nServiceHelper {
    public static List<TelephoneVerifyResult> batchVerifyTelephoneNumber(List<String> phones) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<TelephoneVerifyResult> results = new ArrayList<>();
        for (String phone : phones) {
            PhoneNumber number;
            try {
                number = util.parse(phone.replace("-", ""), null);
            } catch (NumberParseException e) {
                results.add(new TelephoneVerifyResult(false, phone + ": " + e.getMessage(), false, Map.of()));
                continue;
            }
            boolean valid = util.isValidNumber(number);
            results.add(new TelephoneVerifyResult(true, null, valid,
                    valid ? Map.of() : Map.of("message", phone + " is not a valid phone number")));
        }
        return results;
    }
}
