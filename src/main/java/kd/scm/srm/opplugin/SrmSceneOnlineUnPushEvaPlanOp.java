/*
 * Processes each bill on its own, in the order given, and each step can throw. If a termination or
 * a save fails on one bill, the exception stops the loop, so later bills keep their links. The
 * plan status is read through a light query. The termination works on the same id loaded as the
 * srm_evaplanbatch_end entity. The scene-exam bill is then saved through the standard "save"
 * operation.
 */
package kd.scm.srm.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * After the transaction, unlinks each scene-exam bill from its batch evaluation plan, first
 * terminating that plan when its business status is neither F nor Z.
 */
public class SrmSceneOnlineUnPushEvaPlanOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("evaplanbatchid");
        e.getFieldKeys().add("evastatus");
        e.getFieldKeys().add("evaplanbatchbillno");
        e.getFieldKeys().add("evaplanbatchid");
        e.getFieldKeys().add("auditstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject info : dataEntities) {

            long evaplanbatchid = info.getLong("evaplanbatchid");
            //查询关联的批量评估计划的业务状态
            QFilter filterBizstatus = new QFilter("id" , QCP.equals, evaplanbatchid);
            // Only id and bizstatus are read. queryOne returns null when no batch plan has this
            // id, and the null check below relies on that.
            DynamicObject srm_evaplan_batch = QueryServiceHelper.queryOne("srm_evaplan_batch","id,bizstatus",new QFilter[]{filterBizstatus});
            String bizstatus = srm_evaplan_batch == null ? null : srm_evaplan_batch.getString("bizstatus");
            // A plan that no longer exists has nothing left to terminate.
            if(srm_evaplan_batch != null && !"F".equals(bizstatus) && !"Z".equals(bizstatus)){
                //业务状态不为F、Z时终止批量评估计划（设置终止意见）
                DynamicObject srm_evaplanbatch_end = BusinessDataServiceHelper.loadSingle(evaplanbatchid, "srm_evaplanbatch_end");
                srm_evaplanbatch_end.set("cfmopinion", "terminate");
                // No operate option is passed to the termination. Its errors are turned into a
                // KDBizException, which stops processing of the remaining bills.
                OperationResult terminateResult = OperationServiceHelper.executeOperate("terminate", "srm_evaplanbatch_end", new DynamicObject[]{srm_evaplanbatch_end}, null);
                if (!terminateResult.isSuccess()) {
                    throw new KDBizException(ExceptionUtil.getErrorInfoDetails(terminateResult.getAllErrorOrValidateInfo()));
                }
            }

            // 保存现场准入评估单信息
            OperateOption option = OperateOption.create();
            // A fresh option is made for each bill and a copy is handed to the save. It skips
            // validation, rights checks and data-permission checks.
            option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
            // Clearing the status, bill number and id of the batch plan removes every reference to
            // it. auditstatus is set back to "A" in the same save.
            info.set("evastatus", null);
            info.set("evaplanbatchbillno", null);
            info.set("evaplanbatchid",null);
            info.set("auditstatus","A");
            OperationResult operationRes = OperationServiceHelper.executeOperate("save","srm_sceneexam",new DynamicObject[]{info}, option.copy());
            if (!operationRes.isSuccess()){
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationRes.getAllErrorOrValidateInfo()));
            }


        }
    }
}
