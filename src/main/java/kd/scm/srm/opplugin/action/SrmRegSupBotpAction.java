/*
 * Loads a supplier registration bill and, only when its toexam flag is set, recreates the supplier
 * base data record that shares the bill's id, pushes the bill into an aptitude exam bill unless
 * one already exists for that supplier, and sends an email. The outcome is a map whose "succed"
 * entry drives doExecute, where false leads to throwException. An email failure is only logged and
 * never changes the outcome.
 */
package kd.scm.srm.opplugin.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SupplierUtil;

/**
 * 供应商注册申请-生成供应商基础资料并下推资质审查单
 *
 */
public class SrmRegSupBotpAction extends AbstractPurDataHandleAction {

    private static final Log log = LogFactory.getLog(SrmRegSupBotpAction.class);


    @Override
    public void doExecute() {
        Long supId = this.context.getInputArgs().getSupId();
        // The result is stored in the inherited resultMap before the check, so throwException runs
        // while the action holds the failed map.
        this.resultMap = this.botp(supId);
        if (!(Boolean) this.resultMap.get("succed")) {
            this.throwException();
        }
    }

    private Map<String, Object> botp(long supId) {
        // 获取srm_supplierreg对象
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(supId, "srm_supplierreg");
        // Starts as success and only the push below can replace it, so a bill without toexam
        // returns success having done nothing.
        Map<String, Object> resultMap = new HashMap<String, Object>(2);
        resultMap.put("succed", true);
        // 未勾选toexam时直接返回
        if (!obj.getBoolean("toexam")) {
            return resultMap;
        }
        // The bill's key doubles as the supplier id, because saveBaseCtrlData gives the new
        // supplier record this same id and masterid.
        long supplierId = (long) obj.getPkValue();

        saveBaseCtrlData(obj);

        // Finds at most one exam bill already linked to this supplier; when one exists the push is
        // skipped, so a repeated run makes no second exam bill.
        DynamicObject tempObj = QueryRecordUtil.queryRecordSet("srm_aptitudeexam", "id", "supplier",
                supplierId, null, null, null, null,
                null, null, null, "queryOne", null);
        if (tempObj == null) {
            // 获取参数
            Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
            Map<String, Object> defValue = new HashMap<String, Object>();
            defValue.put("ispurorg", paraMap.get("ispurorg"));
            defValue.put("iscategory", paraMap.get("iscategory"));
            // 转单
            resultMap = BOTPUtil.pushBillSave("srm_supplierreg", "srm_aptitudeexam", obj, defValue);
        }

        // Reached whether or not the push succeeded, since the push result is not checked before
        // sending.
        try {
            // 发送邮件
            SupplierUtil.srmSupplierSendEmail(obj);
        } catch (Exception e) {
            log.warn("SrmSupplierRegAuditOp send email is fail e" + e.toString());
        }
        return resultMap;
    }

    /**
     * 生成对应申请的供应商基础资料
     *
     * @param obj 申请单对象
     */
    private void saveBaseCtrlData(DynamicObject obj) {
        //生成供应商基础资料
        DynamicObject supplierObj = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        supplierObj.set("id", obj.getPkValue());
        supplierObj.set("masterid", obj.getPkValue());
        supplierObj.set("org", obj.get("org"));
        supplierObj.set("createorg", obj.get("createorg"));
        supplierObj.set("useorg", obj.get("createorg"));

        //删除再新增基础资料信息
        BaseDataServiceHelper.baseDataDeleteHandler(supplierObj, obj.getLong("createorg_id"));
        BaseDataServiceHelper.baseDataAddnewHandler(supplierObj, obj.getLong("createorg_id"));
    }
}
