/*
 * Creates the supplier user for a registration bill, calling throwException when that fails, then
 * sets the bill's control strategy from the one configured for supplier base data under the bill's
 * org and moves the bill to status C.
 */
package kd.scm.srm.opplugin.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.srm.common.SrmApproveUtil;

/**
 * 供应商注册申请-创建供应商用户
 *
 */
public class SrmRegSupCreateSupUserAction extends AbstractPurDataHandleAction {
    private static final Log log = LogFactory.getLog(SrmRegSupCreateSupUserAction.class);

    @Override
    public void doExecute() {
        Long supId = this.context.getInputArgs().getSupId();
        this.resultMap = SrmApproveUtil.createSupplierUser(supId);
        if (!(Boolean) this.resultMap.get("succed")) {
            this.throwException();
        }

        //设置控制策略及单据状态
        String defaultCtrlStrgy = "5";
        QFilter[] filters = {new QFilter("id", "=", supId)};
        // Loads only org and the fields updated below, and this partial object is what gets saved
        // back.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("srm_supplierreg", "id,org,ctrlstrategy,status", filters);
        Long org = obj.getLong("org.id");
        if (org != null) {
            String srmCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("srm_supplier", String.valueOf(org));
            if (srmCtrlStrgy != null && !srmCtrlStrgy.isEmpty()) {// 基础资料设置了控制策略
                obj.set("ctrlstrategy", srmCtrlStrgy);
            } else {
                obj.set("ctrlstrategy", defaultCtrlStrgy);
            }
        } else {
            obj.set("ctrlstrategy", defaultCtrlStrgy);
        }
        obj.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
