/*
 * Audit operation plugin for enterprise blacklist bills that handles two blacklist types. Before
 * the transaction, each valid bill of type "1" is added to the blacklist, the enterprise and
 * person blacklist records whose sourceid is the bill id are auto-audited, and, when EAS
 * integration is on, the linked supplier is disabled there; success marks the bill audited and
 * updates suppliers, failure deletes those records and cancels the operation. Inside the
 * transaction, bills of type "2" get audit status "E", as do the enterprise blacklist bills their
 * sourceblackbillid points to. onPreparePropertys loads the fields both steps read.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SupplierUtil;
import kd.scm.srm.common.BlackEnterpriseUtil;
import kd.scm.srm.common.SrmBlackListUtil;

public class SrmBlackEnterpriseAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes sure every field read by the later handlers is loaded on the bills.
        List<String> fieldKeys = e.getFieldKeys();
        if (!fieldKeys.contains("id")) {
            e.getFieldKeys().add("id");
        }
        if (!fieldKeys.contains("auditstatus")) {
            e.getFieldKeys().add("auditstatus");
        }
        if (!fieldKeys.contains("supplier")) {
            e.getFieldKeys().add("supplier");
        }
        e.getFieldKeys().add("entryentity_e");
        e.getFieldKeys().add("entryentity_e.enumber");
        e.getFieldKeys().add("blacktype");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("sourceblackbillid");
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("bdsupplier");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only bills that passed validation are processed here.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            String blacktype = obj.getString("blacktype");
            // Bills of any other type are left unchanged by this handler.
            if ("1".equals(blacktype)) {
                long billId = SrmCommonUtil.getPkValue(obj);
                Map<String, Object> resultMap = SrmBlackListUtil.addToBlackList("srm_blackenterprise",
                        SrmCommonUtil.getPkValue(obj));
                if ((Boolean) resultMap.get("succed")) {
                    // Records produced by the add are found through their sourceid, which holds
                    // this bill's id.
                    QFilter[] filters = {new QFilter("sourceid", "=", billId)};
                    DynamicObject[] rows = BusinessDataServiceHelper.load("srm_blackenterprise", "id", filters);
                    if (rows != null && rows.length > 0) {
                        for (DynamicObject row : rows) {
                            // Auto-audit stops at the first failure, whose result counts below.
                            if ((Boolean) resultMap.get("succed")) {
                                resultMap = SrmCommonUtil.autoAuditOp("srm_blackenterprise", row.getLong("id"));
                            }
                        }
                    }
                    // The same resultMap carries over, so a failure among the enterprise records
                    // also skips every person record.
                    rows = BusinessDataServiceHelper.load("srm_blackperson", "id", filters);
                    if (rows != null && rows.length > 0) {
                        for (DynamicObject row : rows) {
                            if ((Boolean) resultMap.get("succed")) {
                                resultMap = SrmCommonUtil.autoAuditOp("srm_blackperson", row.getLong("id"));
                            }
                        }
                    }
                }
                // The EAS step needs a supplier whose nested supplier.id is non-zero, and runs
                // only when the isuseeas parameter is on and an EAS configuration exists.
                if (obj.getDynamicObject("supplier") != null && obj.getDynamicObject("supplier").getLong("supplier.id") != 0) {
                    // 如果用的是EAS集成，进行与EAS请求业务处理
                    Boolean isEAS = (Boolean) SrmCommonUtil.getSrmParameter().get("isuseeas");
                    if (isEAS && ApiConfigUtil.hasEASConfig()) {
                        List<DynamicObject> datas = new ArrayList<>();
                        // 获取基础资料供应商
                        datas.add(BusinessDataServiceHelper.loadSingle(obj.getDynamicObject("supplier").getString("supplier.id"), EntityMetadataCache.getDataEntityType("bd_supplier")));
                        Map<String, Object> disableEasSupplier = SupplierUtil.synDisableEasSupplier(datas);
                        // Failure is detected only when the returned succed value equals the
                        // string "false"; its message then replaces the current one.
                        if ("false".equals(disableEasSupplier.get("succed"))) {
                            resultMap.put("succed", Boolean.FALSE);
                            resultMap.put("message", disableEasSupplier.get("message"));
                        }
                    }
                }
                // Success from every earlier step marks the bill audited and passes it to the
                // supplier update.
                if ((Boolean) resultMap.get("succed")) {
                    obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT.getValue());
                    BlackEnterpriseUtil.auditUpdateSup(new DynamicObject[]{obj});
                } else {
                    // 出现错误时，清除黑名单
                    SrmBlackListUtil.deleteFromBlackList("srm_blackenterprise", billId);
                    SrmBlackListUtil.deleteFromBlackList("srm_blackperson", billId);
                    e.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("审核处理失败，错误原因：%1", "SrmBlackEnterpriseAuditOp_0", "scm-srm-opplugin", new Object[0]), "SrmBlackEnterpriseAuditOp_0", "scm-srm-opplugin", new Object[]{resultMap.get("message")}));
                    e.cancel = true;
                }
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
                // A blank or "0" source id is skipped; any other value must parse as a long or
                // parsing throws.
                if (StringUtils.isNotBlank(sourceblackbillid) && !"0".equals(sourceblackbillid)) {
                    releaseBillIds.add(Long.parseLong(sourceblackbillid));
                }
                // The type "2" bill itself is marked "E" whether or not it has a source bill.
                data.set("auditstatus", "E");
            }
        }

        // Marks the source enterprise blacklist bills of these type "2" bills with the same status
        // "E".
        DynamicObject[] srm_blackenterprises = BusinessDataServiceHelper.load(
                "srm_blackenterprise",
                "id,auditstatus",
                new QFilter[]{new QFilter("id", "in", releaseBillIds)}
        );

        // Saves only when at least one source bill was found.
        if (srm_blackenterprises.length > 0) {
            for (DynamicObject srm_blackenterprise : srm_blackenterprises) {
                srm_blackenterprise.set("auditstatus", "E");
            }
            SaveServiceHelper.save(srm_blackenterprises);
        }
    }
}
