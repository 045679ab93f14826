/*
 * Builds an RFI invitation mail from a bill and sends it through the message center. The receiver
 * and the template are resolved first. Placeholders are filled from bill fields, and the message
 * is tied to the bill's entity and id.
 */
package kd.scm.srm.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Mails of SRM bills.
 */
public class SrmSendEmailUtil {

    /**
     * Mails the RFI invitation to the supplier's address (email, else a phone field holding one).
     * Title and content come from the bill's message configuration (srm_rfimsgconfig) or the
     * default; {0} contact, {1} org, {2} supplier, {3} project, {4} validity, {5} registration id.
     */
    public static void sendRfiMessage(DynamicObject bill, Long supplierRegId, long rfimsgconfigId) {
        // The email field is used when it holds a valid address, otherwise the phone field is
        // tried. If neither is valid, nothing is sent and no error is raised.
        String to = StringUtils.isEmail(bill.getString("email")) ? bill.getString("email") : bill.getString("phone");
        if (!StringUtils.isEmail(to)) {
            return;
        }
        // An id of 0 skips the lookup. Title and content then fall back to the defaults
        // independently, so a config with a blank title still supplies its content.
        DynamicObject config = rfimsgconfigId == 0 ? null : BusinessDataServiceHelper.loadSingle(rfimsgconfigId, "srm_rfimsgconfig");
        String title = config != null && StringUtils.isNotBlank(config.getString("title")) ? config.getString("title")
                : ResManager.loadKDString("{1}邀请贵公司参与供应商信息调查", "SrmSendEmailUtil_0", "scm-srm-common");
        String content = config != null && StringUtils.isNotBlank(config.getString("content")) ? config.getString("content")
                : ResManager.loadKDString("尊敬的{0}：{1}邀请贵公司（{2}）参与“{3}”的供应商信息调查，请于{4}前登录供应商协同平台完成注册（注册号{5}）。",
                "SrmSendEmailUtil_1", "scm-srm-common");
        // Array position i fills placeholder {i}. The project falls back to billno when blank, and
        // the validity date is formatted yyyy-MM-dd, or empty when unset.
        String[] args = {bill.getString("linkman"), bill.getString("org.name"), bill.getString("suppliername"),
            StringUtils.isNotBlank(bill.getString("projectname")) ? bill.getString("projectname") : bill.getString("billno"),
            bill.getDate("mailvalidity") == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("mailvalidity")),
            supplierRegId == null ? "" : supplierRegId.toString()};
        for (int i = 0; i < args.length; i++) {
            // String.replace swaps every occurrence of the placeholder, and a null argument
            // becomes an empty string.
            title = title.replace("{" + i + "}", args[i] == null ? "" : args[i]);
            content = content.replace("{" + i + "}", args[i] == null ? "" : args[i]);
        }
        MessageInfo message = new MessageInfo();
        message.setType(MessageInfo.TYPE_EMAIL);
        List<String> receivers = new ArrayList<>(1);
        receivers.add(to);
        message.setReceivers(receivers);
        message.setTitle(title);
        message.setContent(content);
        // The entity number and id link the sent message back to the bill.
        message.setEntityNumber(bill.getDynamicObjectType().getName());
        message.setBizDataId(bill.getLong("id"));
        MessageCenterServiceHelper.sendMessage(message);
    }
}
