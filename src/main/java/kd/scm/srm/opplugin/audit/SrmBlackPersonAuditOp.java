/*
 * Audit operation plugin for person blacklist bills, working in three stages. Before the
 * transaction every valid bill, whatever its type, is added to the blacklist and the enterprise
 * and person records whose sourceid is the bill id are auto-audited; success marks it audited,
 * failure deletes those records and cancels the operation. Inside the transaction type "2" bills
 * and the person blacklist bills named by their sourceblackbillid get audit status "E". After the
 * transaction, phones and emails of type "1" bills are used to disable matching supplier users.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBlackListUtil;

public class SrmBlackPersonAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the type, source bill, email and phone fields that the three handlers read.
        List<String> fieldKeys = e.getFieldKeys();
        if (!fieldKeys.contains("id")) {
            e.getFieldKeys().add("id");
        }
        if (!fieldKeys.contains("auditstatus")) {
            e.getFieldKeys().add("auditstatus");
        }
        e.getFieldKeys().add("blacktype");
        e.getFieldKeys().add("sourceblackbillid");
        e.getFieldKeys().add("email");
        e.getFieldKeys().add("phone");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            // No blacktype check is made here, so bills of every type are added to the blacklist.
            long billId = SrmCommonUtil.getPkValue(obj);
            Map<String, Object> resultMap = SrmBlackListUtil.addToBlackList("srm_blackperson",
                    SrmCommonUtil.getPkValue(obj));
            if ((Boolean) resultMap.get("succed")) {
                // Enterprise and person records created by the add carry this bill's id in
                // sourceid.
                QFilter[] filters = {new QFilter("sourceid", "=", billId)};
                DynamicObject[] rows = BusinessDataServiceHelper.load("srm_blackenterprise", "id", filters);
                if (rows != null && rows.length > 0) {
                    for (DynamicObject row : rows) {
                        // Each auto-audit runs only while every earlier one succeeded; the person
                        // loop below continues with the same map, so one enterprise failure skips
                        // all person records.
                        if ((Boolean) resultMap.get("succed")) {
                            resultMap = SrmCommonUtil.autoAuditOp("srm_blackenterprise", row.getLong("id"));
                        }
                    }
                }
                rows = BusinessDataServiceHelper.load("srm_blackperson", "id", filters);
                if (rows != null && rows.length > 0) {
                    for (DynamicObject row : rows) {
                        if ((Boolean) resultMap.get("succed")) {
                            resultMap = SrmCommonUtil.autoAuditOp("srm_blackperson", row.getLong("id"));
                        }
                    }
                }
            }
            // resultMap holds the first failed auto-audit result, else the last one, or the add
            // result when the add failed.
            if ((Boolean) resultMap.get("succed")) {
                obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT.getValue());
            } else {
                // 出现错误时，清除黑名单
                SrmBlackListUtil.deleteFromBlackList("srm_blackenterprise", billId);
                SrmBlackListUtil.deleteFromBlackList("srm_blackperson", billId);
                e.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("审核处理失败，错误原因：%1", "SrmBlackPersonAuditOp_0", "scm-srm-opplugin", new Object[0]), "SrmBlackPersonAuditOp_0", "scm-srm-opplugin", new Object[]{resultMap.get("message")}));
                e.cancel = true;
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> releaseBillIds = new ArrayList<>(10);
        for (DynamicObject data : dataEntities) {
            String blacktype = data.getString("blacktype");
            if ("2".equals(blacktype)) {
                String sourceblackbillid = data.getString("sourceblackbillid");
                // Blank or "0" source ids are skipped; other values must parse as a long.
                if (StringUtils.isNotBlank(sourceblackbillid) && !"0".equals(sourceblackbillid)) {
                    releaseBillIds.add(Long.parseLong(sourceblackbillid));
                }
                // The type "2" bill is marked "E" even without a source bill.
                data.set("auditstatus", "E");
            }
        }

        // The source bill of a release here is a person blacklist bill.
        DynamicObject[] srm_blackpersons = BusinessDataServiceHelper.load(
                "srm_blackperson",
                "id,auditstatus",
                new QFilter[]{new QFilter("id", "in", releaseBillIds)}
        );

        // Saves only when some source person bill was found.
        if (srm_blackpersons.length > 0) {
            for (DynamicObject srm_blackperson : srm_blackpersons) {
                srm_blackperson.set("auditstatus", "E");
            }
            SaveServiceHelper.save(srm_blackpersons);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<String> phoneSet = new HashSet<>(16);
        Set<String> emailSet = new HashSet<>(16);
        // Only type "1" bills contribute contacts, and duplicates collapse in the sets.
        for (DynamicObject data : dataEntities) {
            String blacktype = data.getString("blacktype");
            String phone = data.getString("phone");
            String email = data.getString("email");
            if ("1".equals(blacktype)) {
                if (StringUtils.isNotEmpty(phone)) {
                    // Keeps the part after the first "-": "86-12345" gives "12345", "a-b-c" gives
                    // "b", and a phone without "-" adds nothing.
                    String[] split = phone.split("-");
                    if (split.length > 1) {
                        phoneSet.add(split[1]);
                    }
                }
                if (StringUtils.isNotEmpty(email)) {
                    emailSet.add(email);
                }
            }
        }
        if (phoneSet.size() > 0 || emailSet.size() > 0) {
            // Supplier users match when their user's phone is in the phone set or their user's
            // email is in the email set.
            QFilter qFilter = new QFilter("user.phone", "in", phoneSet);
            qFilter.or(new QFilter("user.email", "in", emailSet));
            DynamicObject[] supusers = BusinessDataServiceHelper.load("pur_supuser", "enable", qFilter.toArray());
            for (DynamicObject dyn : supusers) {
                // Sets enable to "0" on each match; the save happens only when at least one user
                // matched.
                dyn.set("enable", "0");
            }
            if (supusers.length > 0) {
                SaveServiceHelper.save(supusers);
            }
        }
    }
}
