/*
 * Ends score reports. Inside the transaction, every bill's confirmation status is set to the ENDED
 * value and saved in one batch, whatever the operation key. After the transaction, and only for
 * the "terminate" key, the distinct evaluation tasks of the bills are ended through
 * SrmScoreEndOpService. Each bill's task is then traced to its group evaluation plan, so that the
 * plan's summary-calculation flag can be set. That flag check is stricter than the direct-approval
 * one, because it also needs at least one report in "G".
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.srm.service.SrmScoreEndOpService;

public class SrmScoreRptEndOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only these fields, plus the primary key, are loaded for the bills handled below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("taskbillid");
        fieldKeys.add("cfmstatus");
        fieldKeys.add("cfmresultstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] validExtDataEntities = e.getDataEntities();
        List<DynamicObject> scoreObjs = new ArrayList<>(validExtDataEntities.length);
        for (DynamicObject dynamicObject : validExtDataEntities) {
            // 设置对应的字段值
            dynamicObject.set("cfmstatus", SrmScoreStatusEnum.ENDED.getValue());
            scoreObjs.add(dynamicObject);
        }
        // All changed bills are saved together inside the transaction, so a failure here rolls the
        // operation back.
        SaveServiceHelper.save(scoreObjs.toArray(new DynamicObject[0]));
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        String operationKey = e.getOperationKey();
        // The set removes duplicate task ids, so a task shared by several reports is passed to the
        // end service once.
        Set<Long> taskbillIds = new HashSet<>();
        if(StringUtils.equals(operationKey,"terminate")){
            final DynamicObject[] objs = e.getDataEntities();
            for (final DynamicObject obj : objs) {
                //评估任务单点终止时，更新绩效评估单状态为终止
                taskbillIds.add(obj.getLong("taskbillid"));
            }
            //将评估任务的状态修改为结束
            final SrmScoreEndOpService srmScoreEndOpService = new SrmScoreEndOpService();
            srmScoreEndOpService.setEndEvaPlanStatus(taskbillIds);
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        if(StringUtils.equals(operationKey,"terminate")) {
        // Bills that share a task repeat the same lookup and write-back. Setting the flag to "1"
        // again leaves the same result.
        for (DynamicObject obj : dataEntities) {
            long taskbillid = obj.getLong("taskbillid");
            //查询评分报告所属评估计划关联的集团评估计划
            DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan", "id,groupevaplanno", new QFilter[]{
                    new QFilter("id", QCP.equals, taskbillid)
            });
            // Falls back to the batch plan when the task id is not an evaluation plan.
            if (srm_evaplan == null) {
                srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch", "id,groupevaplanno", new QFilter[]{
                        new QFilter("id", QCP.equals, taskbillid)
                });
            }
                Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
                // A null or 0 group plan number means the plan is not part of a group, so nothing
                // is written back.
                if (!(groupevaplanno == null || groupevaplanno == 0)) {
                    //回写评估计划状态
                    writeBackGroupEvaPlanCalStatus(groupevaplanno);
                }

        }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }

    /**
     * Sets cansumcalculate to "1" on the group plan only when no member plan is in "A" or "B",
     * every report of the member plans is in "G" or "Z", and at least one is in "G". For example,
     * reports in "G" and "Z" set the flag, while reports all in "Z" do not.
     */
    private void writeBackGroupEvaPlanCalStatus(Long groupevaplanno) {
        DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,bizstatus,groupevaplanno", new QFilter[]{
                new QFilter("groupevaplanno", QCP.equals, groupevaplanno)
        });
        if (srm_evaplan == null || srm_evaplan.isEmpty()) {
            srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch", "id,bizstatus,groupevaplanno", new QFilter[]{
                    new QFilter("groupevaplanno", QCP.equals, groupevaplanno)
            });
        }
        boolean writeBack = true;

        Set<Long> evaplanIds = new HashSet<>(16);
        for (DynamicObject evaplan : srm_evaplan) {
            String bizstatus = evaplan.getString("bizstatus");
            if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
                writeBack = false;
            }
            long evaplanId = evaplan.getLong("id");
            evaplanIds.add(evaplanId);
        }

        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "id,bizstatus", new QFilter[]{
                new QFilter("taskbillid", QCP.in, evaplanIds)
        });
        // This tracks whether any report reached "G". A group whose reports are all in "Z" is left
        // unchanged.
        boolean bizstatusEqualsG = false;
        for (DynamicObject scorerpt : srm_scorerpt) {
            String bizstatus = scorerpt.getString("bizstatus");
            if (!"G".equals(bizstatus) && !"Z".equals(bizstatus)) {
                writeBack = false;
                break;
            }
            if ("G".equals(bizstatus)) {
                bizstatusEqualsG = true;
            }
        }

        if (writeBack && bizstatusEqualsG) {
            DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan", "id,billno,billstatus,cansumcalculate", new QFilter[]{
                    new QFilter("id", QCP.equals, groupevaplanno)
            });
            // Saved directly, outside any bill operation, in the same way as the direct-approval
            // plugin.
            groupevaplan.set("cansumcalculate", "1");
            SaveServiceHelper.save(new DynamicObject[]{groupevaplan});
        }
    }
}
