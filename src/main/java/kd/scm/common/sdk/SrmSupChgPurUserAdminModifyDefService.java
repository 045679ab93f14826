/*
 * Applies a supplier contact change to the partner's administrator accounts. Blank new values fall
 * back to the old ones, and a blank or unchanged contact ends the call early. Otherwise the
 * partner users matched by the old phone or mail are either updated in place or disabled and
 * replaced by a new user with its partner user. All matched partner users are saved at the end.
 */
package kd.scm.common.sdk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.scm.srm.extpoint.ISrmSupChgPurUserAdminModifyService;

/**
 * Default handling of the partner's administrator account (pur_supuser with its bos_user, found by
 * the old phone or mail) when the supplier's contact changes: "1" updates that account in place,
 * "2" disables it and creates a new one for the new contact.
 */
public class SrmSupChgPurUserAdminModifyDefService implements ISrmSupChgPurUserAdminModifyService {

    @Override
    public void changePurUser(DynamicObject changeBill, Object bizpartnerId, String paramchguser, String oldLinkman,
            String oldPhone, String newLinkman, String newPhone) {
        // For example, a blank newPhone with a changed newLinkman keeps the old phone and still
        // goes on, so only the name is updated.
        String phone = StringUtils.isNotBlank(newPhone) ? newPhone : oldPhone;
        String linkman = StringUtils.isNotBlank(newLinkman) ? newLinkman : oldLinkman;
        if (StringUtils.isBlank(phone) || (StringUtils.equals(phone, oldPhone) && StringUtils.equals(linkman, oldLinkman))) {
            return;
        }
        // With no old phone nothing can be matched: mode "1" then changes nothing, while mode "2"
        // still creates the new account.
        DynamicObject[] supUsers = StringUtils.isBlank(oldPhone) ? new DynamicObject[0]
                : BusinessDataServiceHelper.load("pur_supuser", "user,enable,phone,email", new QFilter[]{new QFilter("bizpartner", "=", bizpartnerId)
                        .and(new QFilter("user.phone", "=", oldPhone).or(new QFilter("user.email", "=", oldPhone)))});
        // Any value other than "2" takes the update-in-place branch.
        if ("2".equals(paramchguser)) {
            for (DynamicObject supUser : supUsers) {
                supUser.set("enable", "0");
            }
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("number", phone);
            user.set("name", linkman);
            setAccount(user, phone);
            SaveServiceHelper.save(new DynamicObject[]{user});
            DynamicObject supUser = BusinessDataServiceHelper.newDynamicObject("pur_supuser");
            supUser.set("user", user.getPkValue());
            supUser.set("bizpartner", bizpartnerId);
            supUser.set("enable", "1");
            setAccount(supUser, phone);
            SaveServiceHelper.save(new DynamicObject[]{supUser});
        } else {
            for (DynamicObject supUser : supUsers) {
                DynamicObject user = supUser.getDynamicObject("user");
                user.set("name", linkman);
                setAccount(user, phone);
                SaveServiceHelper.save(new DynamicObject[]{user});
                // The partner user is not saved here; the save after the branch writes every
                // matched partner user at once.
                setAccount(supUser, phone);
            }
        }
        // In mode "2" this save is what stores the disabled old accounts.
        SaveServiceHelper.save(supUsers);
    }

    /** A mail address goes to email, anything else to phone. */
    private static void setAccount(DynamicObject obj, String account) {
        // StringUtils.isEmail picks the field, so only one of email and phone is set and the other
        // keeps its value.
        obj.set(StringUtils.isEmail(account) ? "email" : "phone", account);
    }
}
