/*
 * Sends supplier records to EAS and mails registration approval notices. The two EAS calls flatten
 * each supplier through toMaps into a list of header value maps, post the list to an EAS path and
 * return a mutable copy of EAS's answer. The mail goes through the message centre and is linked to
 * the registration record.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.eas.EasService;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Supplier messages and the supplier interfaces of EAS; EAS answers with "succed" ("true" or
 * "false") and "message".
 */
public class SupplierUtil {

    /** Sends the suppliers' records to EAS to create or update them there. */
    public static Map<String, Object> synCreateEasSupplier(List<DynamicObject> suppliers) {
        // The path chooses the EAS action; creating and disabling send the same flattened payload.
        return new HashMap<>(EasService.send("supplier/create", toMaps(suppliers)));
    }

    /** Asks EAS to disable the suppliers. */
    public static Map<String, Object> synDisableEasSupplier(List<DynamicObject> suppliers) {
        return new HashMap<>(EasService.send("supplier/disable", toMaps(suppliers)));
    }

    /** Mails the registration's applicant that the registration was approved, to its mail address. */
    public static void srmSupplierSendEmail(DynamicObject reg) {
        // The address is the first non-blank of email, newemail and phone. If that value is not a
        // valid mail address, for example when only a phone is filled, nothing is sent.
        String address = StringUtils.isNotBlank(reg.getString("email")) ? reg.getString("email")
                : StringUtils.isNotBlank(reg.getString("newemail")) ? reg.getString("newemail") : reg.getString("phone");
        if (!StringUtils.isEmail(address)) {
            return;
        }
        MessageInfo message = new MessageInfo();
        message.setType(MessageInfo.TYPE_EMAIL);
        List<String> receivers = new ArrayList<>(1);
        receivers.add(address);
        message.setReceivers(receivers);
        message.setTitle(ResManager.loadKDString("供应商注册审核通过通知", "SupplierUtil_0", "scm-srm-common"));
        // A blank contact name becomes an empty string, so the greeting shows no name in place of
        // a missing value.
        message.setContent(ResManager.loadKDString("尊敬的{0}：贵公司（{1}）的供应商注册申请已审核通过，请使用账号{2}登录供应商协同平台。",
                "SupplierUtil_1", "scm-srm-common", StringUtils.isBlank(reg.getString("linkman")) ? "" : reg.getString("linkman"),
                reg.getString("name"), reg.getString("phone")));
        // The entity number and primary key tie the message to the registration it concerns.
        message.setEntityNumber(reg.getDynamicObjectType().getName());
        message.setBizDataId(SrmCommonUtil.getPkValue(reg));
        MessageCenterServiceHelper.sendMessage(message);
    }

    /** The header values of each record; base data as ids. */
    private static List<Map<String, Object>> toMaps(List<DynamicObject> objs) {
        List<Map<String, Object>> datas = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            // LinkedHashMap keeps the fields in the order the entity type lists them.
            Map<String, Object> data = new LinkedHashMap<>();
            for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
                if (property instanceof BasedataProp) {
                    // A base data field is sent as its id value (the name plus _id), not as the
                    // referenced object, which keeps the payload flat.
                    data.put(property.getName(), obj.get(property.getName() + "_id"));
                } else if (!(property instanceof DynamicCollectionProperty)) {
                    // Entry collections are skipped, so only header fields reach EAS.
                    data.put(property.getName(), obj.get(property));
                }
            }
            datas.add(data);
        }
        return datas;
    }
}
