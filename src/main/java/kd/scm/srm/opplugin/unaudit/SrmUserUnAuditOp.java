/*
 * Blocks un-auditing a user while a submitted supplier registration with the same credit code
 * exists, and deletes the user's linked supplier registration once the un-audit goes through.
 * Before the transaction, each valid user's creditno is matched against srm_supplierreg. The first
 * match cancels the whole operation. At the end of the transaction, the supplierregid values
 * loaded in onPreparePropertys are passed to a "delete" operation on adm_supplierreg.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 用户反审核操作插件<br>
 * 存在已提交的注册资料审批流程时不允许反审核，反审核后删除对应的供应商注册数据 <br>
 */

public class SrmUserUnAuditOp extends AbstractOperationServicePlugIn {


    /**
     * The unaudit check below reads creditno from each user, and the delete reads supplierregid,
     * so both fields have to be loaded here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("creditno");
        fieldKeys.add("supplierregid");
    }

    /**
     * 在执行操作事务前预处理
     *
     * @param e 事件参数对象
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject userObj = extendedDataEntity.getDataEntity();
            String creditno = userObj.getString("creditno");
            // Looks for a registration whose societycreditcode equals the user's creditno and
            // whose auditstatus is anything but "A". queryOne yields null when nothing matches,
            // which lets this user pass.
            DynamicObject regsupObj = QueryServiceHelper.queryOne("srm_supplierreg", "id,number,auditstatus", new QFilter[]{new QFilter("societycreditcode", "=", creditno).and(new QFilter("auditstatus", "!=", "A"))});
            if (regsupObj!=null){//如果存在已提交的注册资料审批流程，不允许反审核
                e.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("该用户已有提交的注册资料审批流程：%1，不允许反审核，请先删除下游单据。", "SrmUserUnAuditOp_1", "scm-srm-opplugin"), "SrmUserUnAuditOp_0", "scm-srm-opplugin", regsupObj.get("number").toString()));
                // Cancelling rejects the operation for every selected user, not just this one. The
                // return stops at the first match, so the message names only that registration's
                // number.
                e.cancel = true;
                return;
            }
        }

    }


    /**
     * Collects supplierregid from every entity in the operation, one id per user, and runs the
     * platform "delete" operation on adm_supplierreg with this plugin's operateOption. Because the
     * ids are added without checks, any entities at all make idList non-empty.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        List<Long> idList = new ArrayList<>(10);
        for (DynamicObject obj : objs) {
            long supplierregid = obj.getLong("supplierregid");
            idList.add(supplierregid);
        }
        if (!idList.isEmpty()) {
            // 删除对应的供应商注册数据
            OperationServiceHelper.executeOperate("delete", "adm_supplierreg", idList.toArray(new Object[idList.size()]), this.operateOption);
        }
    }


    /**
     * 在执行操作事务后触发
     *
     * @param e 事件参数对象
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

    }
}
