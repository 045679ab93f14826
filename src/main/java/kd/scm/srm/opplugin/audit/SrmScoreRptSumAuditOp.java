/*
 * Audits the score reports listed in a score summary during the summary's audit. Within the
 * operation transaction, it collects the report ids from every summary's entry rows and runs
 * directapprove_exec on srm_scorerpt once for all of them. A failed result raises an exception
 * carrying the platform's error and validation details.
 */
package kd.scm.srm.opplugin.audit;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * @Description 供应商评分-评分汇总表审核
 */
public final class SrmScoreRptSumAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // rptid must be prepared here, or the entry rows read in beginOperationTransaction would
        // not carry it.
        e.getFieldKeys().add("entryentity.rptid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 自动审核评分报告
        DynamicObject[] dataEntities = e.getDataEntities();

        // The set removes duplicates, so a report listed in several rows or in several summaries
        // is approved only once.
        Set<Long> rptIds = new HashSet<>(16);
        for (DynamicObject info : dataEntities) {
            DynamicObjectCollection entryentity = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryentity) {
                rptIds.add(row.getLong("rptid"));
            }
        }

        if (rptIds.size() > 0) {

            // 评分报告「评分报告审核」
            OperateOption option = OperateOption.create();
            // The ishasright variable is passed to the report operation as the string "true".
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));

            OperationResult directapproveExec = OperationServiceHelper.executeOperate("directapprove_exec", "srm_scorerpt",
                    rptIds.toArray(), option.copy());
            if (!directapproveExec.isSuccess()) {
                // Throwing inside beginOperationTransaction ends the summary's audit as well, so
                // summaries are not audited while their reports stay unapproved.
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(directapproveExec.getAllErrorOrValidateInfo()));
            }
        }
    }

}
