package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.eas.EasService;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * What the approval of supplier bills does to suppliers, their users and master data. Result
 * maps hold a Boolean "succed" and a String "message".
 */
public class SrmApproveUtil {
    /** The user type of supplier users (bos_usertype). */
    private static final long SUPPLIER_USERTYPE = 3L;

    /**
     * Creates the supplier's users of an approved registration (srm_supplierreg): the platform
     * user (bos_user) for its account (new phone, new mail, else phone; a phone without its
     * area code), reused when one has the account, and the collaboration user (srm_user) of the
     * registration, enabled and linked to it.
     */
    public static Map<String, Object> createSupplierUser(Long supId) {
        try {
            DynamicObject reg = BusinessDataServiceHelper.loadSingle(supId, "srm_supplierreg");
            String account = reg == null ? null : StringUtils.isNotBlank(reg.getString("newphone")) ? reg.getString("newphone")
                    : StringUtils.isNotBlank(reg.getString("newemail")) ? reg.getString("newemail") : reg.getString("phone");
            if (StringUtils.isBlank(account)) {
                return SrmCommonUtil.result(false, ResManager.loadKDString("注册资料不存在或未填写手机、邮箱，不能创建供应商用户。", "SrmApproveUtil_0", "scm-srm-common"));
            }
            String field = StringUtils.isEmail(account) ? "email" : "phone";
            String value = "email".equals(field) ? account : account.substring(account.indexOf('-') + 1);
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id", new QFilter(field, "=", value).toArray());
            if (user == null) {
                user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                user.set("number", value);
                user.set("name", StringUtils.isNotBlank(reg.getString("linkman")) ? reg.getString("linkman") : reg.getString("name"));
                user.set(field, value);
                if (QueryServiceHelper.exists("bos_usertype", SUPPLIER_USERTYPE)) {
                    user.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", SUPPLIER_USERTYPE);
                }
                SaveServiceHelper.save(new DynamicObject[]{user});
            }
            String number = StringUtils.isNotBlank(reg.getString("phone")) ? reg.getString("phone") : account;
            DynamicObject srmUser = BusinessDataServiceHelper.loadSingle("srm_user", "id",
                    new QFilter("supplierregid", "=", supId).or(new QFilter("number", "=", number)).toArray());
            if (srmUser == null) {
                srmUser = BusinessDataServiceHelper.newDynamicObject("srm_user");
                srmUser.set("number", number);
            }
            srmUser.set("supplierregid", supId);
            srmUser.set("enterprise", reg.getString("name"));
            srmUser.set("creditno", reg.getString("societycreditcode"));
            srmUser.set("user", user.getPkValue());
            srmUser.set("enable", "1");
            SaveServiceHelper.save(new DynamicObject[]{srmUser});
            return SrmCommonUtil.result(true, "");
        } catch (RuntimeException e) {
            return SrmCommonUtil.result(false, e.getMessage());
        }
    }

    /**
     * Stores the changed master data supplier (bd_supplier) through its operations: an audited
     * one is unaudited, saved and audited again, any other only saved.
     */
    public static Map<String, Object> unauditAndAuditBdSupplier(DynamicObject bdSupplier) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        Object[] pks = {bdSupplier.getPkValue()};
        boolean audited = "C".equals(bdSupplier.getString("status"));
        OperationResult result = audited ? OperationServiceHelper.executeOperate("unaudit", "bd_supplier", pks, option.copy()) : null;
        if (result == null || result.isSuccess()) {
            result = OperationServiceHelper.executeOperate("save", "bd_supplier", new DynamicObject[]{bdSupplier}, option.copy());
        }
        if (audited && result.isSuccess()) {
            result = OperationServiceHelper.executeOperate("audit", "bd_supplier", pks, option.copy());
        }
        return SrmCommonUtil.result(result.isSuccess(), result.isSuccess() ? "" : ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
    }

    /**
     * Tells EAS, when the EAS integration is on (isuseeas and a configuration), the new status of
     * suppliers: param holds "numbers", "org" (org numbers), "operate" and "quit" ("1" full exit).
     */
    public static Map<String, Object> updateEASSupStatus(Map<String, Object> param) {
        if (!Boolean.TRUE.equals(SrmCommonUtil.getSrmParameter().get("isuseeas")) || !ApiConfigUtil.hasEASConfig()) {
            return SrmCommonUtil.result(true, "");
        }
        Map<String, Object> ack = EasService.send("supplier/status", param);
        return SrmCommonUtil.result("true".equalsIgnoreCase(String.valueOf(ack.get("succed"))), String.valueOf(ack.get("message")));
    }

    public static void updateSupplierStatus(Long srmSupplierId) {
        updateSupplierStatus(Collections.singletonList(srmSupplierId));
    }

    /**
     * Sets the life-cycle status (supplier_status) of the suppliers (srm_supplier) and of their
     * master data suppliers: quit after an audited full exit (srm_supquit scope 1), else normal.
     */
    public static void updateSupplierStatus(List<Long> srmSupplierIds) {
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("srm_supplier", "id,supplier,supplier_status", new QFilter("id", "in", srmSupplierIds).toArray());
        List<DynamicObject> bdSuppliers = new ArrayList<>(suppliers.length);
        for (DynamicObject supplier : suppliers) {
            boolean quit = QueryServiceHelper.exists("srm_supquit", new QFilter("supplier", "=", supplier.getPkValue())
                    .and(new QFilter("scope", "=", "1")).and(new QFilter("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue())).toArray());
            String status = quit ? SupplierLifeCycleConstant.SUPSTATUS_QUIT : SupplierLifeCycleConstant.SUPSTATUS_NORMAL;
            supplier.set("supplier_status", status);
            DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(supplier.getLong("supplier.id"), "bd_supplier", "id,supplier_status");
            if (bdSupplier != null) {
                bdSupplier.set("supplier_status", status);
                bdSuppliers.add(bdSupplier);
            }
        }
        SaveServiceHelper.save(suppliers);
        SaveServiceHelper.save(bdSuppliers.toArray(new DynamicObject[0]));
    }
}
