/*
 * On the terminate operation, ends the score records tied to each selected batch evaluation plan,
 * then checks whether each plan's group plan can be summarised. endOperationTransaction maps each
 * plan id to its cfmopinion and passes the map to endAllScoreStatus. It then runs the
 * srm_evaplanbatch_end save operation on the same entities, with the ishasright variable set to
 * "true". endAllScoreStatus marks the srm_score records as ended, stamping the current user, the
 * time and the opinion. For each plan with a non-zero groupevaplanno it calls
 * writeBackGroupEvaPlanCalStatus, which sets cansumcalculate on srm_groupevaplan only when all
 * plans and score reports of that group qualify.
 */
package kd.scm.srm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.CommonUtil;

public class SrmEvaPlanBatchEndOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // id and cfmopinion are the only fields read from the entities; cfmopinion becomes the
        // termination text on each score record.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("cfmopinion");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 终止
        if (StringUtils.equals(operationKey, "terminate")) {
            DynamicObject[] objs = e.getDataEntities();
            // Capacity is length / 0.75, so the map can hold every id without resizing under the
            // default load factor; for example, 3 entities give a capacity of 4.
            Map<String, String> taskMap = new HashMap<>((int) (objs.length / 0.75));
            for (DynamicObject obj : objs) {
                String taskbillId = obj.getString("id");
                String termination = obj.getString("cfmopinion");
                taskMap.put(taskbillId, termination);
            }
            // Score records are ended before the end operation is invoked on the plans.
            this.endAllScoreStatus(taskMap);
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            SaveServiceHelper.saveOperate("srm_evaplanbatch_end", objs, option);
        }
    }

    private void endAllScoreStatus(Map<String, String> taskMap) {
        // 终止评分状态
        // 批量获取评分表
        QFilter qFilter = new QFilter("taskbillid", "in", taskMap.keySet().stream().mapToLong(info -> {
            return CommonUtil.parseLong(String.valueOf(info));
        }).toArray());
        DynamicObject[] scoreObjs = BusinessDataServiceHelper.load("srm_score", "taskbillid,bizstatus,cfmstatus,terminater,terminatedate,termination", new QFilter[]{qFilter});
        // With no score records there is nothing to end, but the group plans are still re-checked
        // before returning.
        if (scoreObjs == null || scoreObjs.length == 0) {
            // 没有评分表时也回写分组评审计划的计算状态
            qFilter = new QFilter("id", "in", taskMap.keySet().stream().mapToLong(info -> {
                return CommonUtil.parseLong(String.valueOf(info));
            }).toArray());
            // Every group plan of the terminated batch plans is written back.
            for (DynamicObject srm_evaplan : QueryServiceHelper.query("srm_evaplan_batch", "id,groupevaplanno", new QFilter[]{qFilter})) {
                Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
                // A null or zero groupevaplanno means the plan has no group plan, so it is
                // skipped.
                if (groupevaplanno != null && !groupevaplanno.equals(0L)) {
                    writeBackGroupEvaPlanCalStatus(groupevaplanno);
                }
            }
            return;
        }
        for (DynamicObject scoreObj : scoreObjs) {
            String taskbillId = scoreObj.getString("taskbillid");
            scoreObj.set("bizstatus", SrmScoreStatusEnum.ENDED.getValue());
            scoreObj.set("cfmstatus", SrmScoreStatusEnum.ENDED.getValue());
            scoreObj.set("terminater", RequestContext.get().getUserId());
            scoreObj.set("terminatedate", TimeServiceHelper.now());
            // Each record is matched back to its opinion by taskbillid read as a string, which is
            // the same form as the map keys.
            scoreObj.set("termination", taskMap.get(taskbillId));
        }
        SaveServiceHelper.save(scoreObjs);
        // 回写分组评审计划的计算状态
        qFilter = new QFilter("id", "in", taskMap.keySet().stream().mapToLong(info -> {
            return CommonUtil.parseLong(String.valueOf(info));
        }).toArray());
        // When several terminated plans share one group plan, that group is re-checked once per
        // plan; each pass reads the same stored data, so it reaches the same result.
        for (DynamicObject srm_evaplan : QueryServiceHelper.query("srm_evaplan_batch", "id,groupevaplanno", new QFilter[]{qFilter})) {
            Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
            if (groupevaplanno != null && !groupevaplanno.equals(0L)) {
                writeBackGroupEvaPlanCalStatus(groupevaplanno);
            }
        }
    }

    /**
     * Decides from stored data whether the group plan is ready for summary calculation. Example:
     * if no plan in the group is in "A" or "B" and the reports are {"G", "Z"}, the group passes.
     * Reports {"Z", "Z"} fail because no "G" is present. Any report outside "G" and "Z" makes the
     * group fail, and so does a group with no reports at all.
     */
    private void  writeBackGroupEvaPlanCalStatus(long groupevaplanno) {
        DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch", "id,bizstatus,groupevaplanno", new QFilter[]{new QFilter("groupevaplanno", "=", groupevaplanno)});
        Set<Long> evaplanIds = new HashSet<>(16);
        boolean writeBack = true;
        for (DynamicObject evaplan : srm_evaplan) {
            String bizstatus = evaplan.getString("bizstatus");
            // Any plan of the group still in "A" or "B" blocks the write-back, but the loop keeps
            // going so that every plan id is gathered.
            if (StringUtils.equals("A", bizstatus) || StringUtils.equals("B", bizstatus)) {
                writeBack = false;
            }
            long evaplanId = evaplan.getLong("id");
            evaplanIds.add(evaplanId);
        }
        // Reports are looked up by taskbillid against all plan ids of the group, not only the
        // plans terminated now.
        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "id,bizstatus", new QFilter[]{new QFilter("taskbillid", "in", evaplanIds)});
        boolean bizstatusEqualsG = false;
        for (DynamicObject scorerpt : srm_scorerpt) {
            String bizstatus = scorerpt.getString("bizstatus");
            // The first report outside "G" and "Z" stops the scan, because the write-back can no
            // longer happen.
            if (!"G".equals(bizstatus) && !"Z".equals(bizstatus)) {
                writeBack = false;
                break;
            } else if ("G".equals(bizstatus)) {
                bizstatusEqualsG = true;
            }

        }
        if (writeBack && bizstatusEqualsG) {
            DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan", "id,billno,billstatus,cansumcalculate", new QFilter[]{new QFilter("id", "=", groupevaplanno)});
            // cansumcalculate is set to "1" and saved. Nothing in this method resets it.
            groupevaplan.set("cansumcalculate", "1");
            SaveServiceHelper.save(new DynamicObject[]{groupevaplan});
        }
    }
}
