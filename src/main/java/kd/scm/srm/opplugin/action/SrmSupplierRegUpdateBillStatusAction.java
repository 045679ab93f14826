/*
 * Completes the audit of the bill named by the input args' source bill key and supplier id: it
 * sets status C, picks audit and supplier lifecycle status from the registration's target supplier
 * status, records auditor and time, saves, then runs the sendmsg operation. When the target status
 * is B the supplier status is also updated. Any exception in these steps becomes a result with
 * succed false and its message, which makes doExecute call throwException.
 */
package kd.scm.srm.opplugin.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmApproveUtil;

/**
 * 供应商注册申请-更新单据状态并执行发送消息操作
 *
 */
public class SrmSupplierRegUpdateBillStatusAction extends AbstractPurDataHandleAction {
    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public void doExecute() {
        this.resultMap = this.updateStatus();
        if (!(Boolean) this.resultMap.get("succed")) {
            this.throwException();
        }
    }

    private Map<String, Object> updateStatus() {
        QFilter qFilter = new QFilter("id", "=", context.getInputArgs().getSupId());
        // Read outside the try block, so a failure in this query is thrown directly instead of
        // becoming a failure result; yields null when no registration matches.
        DynamicObject srmSupplier = QueryServiceHelper.queryOne("srm_supplierreg", "tarsupplierstatus", qFilter.toArray());
        Map<String, Object> resultMap = new HashMap<String, Object>(2);
        try {
            Long supId = context.getInputArgs().getSupId();
            String sourceBillkey = context.getInputArgs().getSourceBillkey();
            resultMap.put("succed", Boolean.TRUE);
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(supId, sourceBillkey);
            sourceBill.set("status", "C");
            // Only target status B gives the success audit status and the normal supplier status;
            // null, empty or any other value gives "C" and the potential status.
            if (null != srmSupplier && StringUtils.isNotEmpty(srmSupplier.getString("tarsupplierstatus")) && "B".equals(srmSupplier.getString("tarsupplierstatus"))) {
                sourceBill.set("auditstatus", SrmSupplierStatusEnum.SUCCESS.getValue());
                sourceBill.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_NORMAL);
            } else {
                sourceBill.set("auditstatus", "C");
                sourceBill.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL);
            }
            sourceBill.set("auditor", RequestContext.get().getCurrUserId());
            sourceBill.set("auditdate", TimeServiceHelper.now());
            SrmCommonUtil.recordAuditInfo(sourceBill);
            //目标供应商状态为B时，更新供应商状态
            if (null != srmSupplier && StringUtils.isNotEmpty(srmSupplier.getString("tarsupplierstatus")) && "B".equals(srmSupplier.getString("tarsupplierstatus"))) {
                // Runs before the bill is saved, so an exception here leaves the bill unsaved and
                // the result marked failed.
                SrmApproveUtil.updateSupplierStatus(context.getInputArgs().getSupId());
            }
            SaveServiceHelper.save(new DynamicObject[]{sourceBill});
            OperateOption option = OperateOption.create();
            // Reached only after the save returned without an exception; the message operation
            // gets the source bill id, not the supplier id used to load the bill.
            OperationServiceHelper.executeOperate("sendmsg", context.getInputArgs().getSourceBillkey(),
                    new Object[]{context.getInputArgs().getSourceBillId()}, option);
        } catch (Exception e) {
            log.info(e.getMessage());
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
        }
        return resultMap;
    }
}
