/*
 * When a bill is ended, this plugin copies it into a new srm_score bill that is ready to be
 * evaluated again. endOperationTransaction picks the ended bills and loads them as full srm_score
 * records. It clones each one, gives it a new number, resets its statuses and results, and saves
 * the copies. The saved ids go into the operation option as JSON. afterExecuteOperationTransaction
 * then reads them back and hands them to auto-scoring on a pool thread. That option variable is
 * the only link between the two callbacks, so the end-transaction step must run first.
 */
package kd.scm.srm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.srm.common.SrmScoreUtil;
import kd.scm.srm.service.SrmAutoScoreService;

/**
 * <p>评估测评单 - 标注插件</p>
 */
public class SrmScoreRptRemarkOp extends AbstractOperationServicePlugIn {

    /**
     * Adds bizstatus, cfmstatus and taskbillid to the loaded fields so the ended check and the
     * task-bill collection below have values to read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("taskbillid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] objs = e.getDataEntities();
        List<Long> idList = new ArrayList<>();
        // A set, so several ended bills that share one task bill cause only one plan-status update
        // for that id.
        Set<Long> taskbillIds = new HashSet<>(12);
        for (DynamicObject obj : objs) {
            String bizStatus = obj.getString("bizstatus");
            //1、如果是已结束的单据执行标注
            //2、带出数据进行再评估
            if (SrmScoreStatusEnum.ENDED.getValue().equals(bizStatus)) {
                Long id = (Long) obj.getPkValue();
                idList.add(id);
                taskbillIds.add(obj.getLong("taskbillid"));
            }
        }
        // Returning here sets no scoreIds variable and updates no evaluation plan.
        if (idList.size() == 0) { // 不执行
            return;
        }
        DynamicObjectType dt = ORMUtil.newDynamicObject("srm_score").getDynamicObjectType();
        // Loads with the whole srm_score type, not the operation's reduced field set, so the clone
        // carries every field and entry.
        DynamicObject[] scoreObjs = BusinessDataServiceHelper.load(idList.toArray(), dt);
        List<DynamicObject> scoreObjList = new ArrayList<>(scoreObjs.length);

        for (DynamicObject scoreDy : scoreObjs) {

            // The copy is the object that gets saved. The loaded original is not saved by this
            // plugin.
            DynamicObject newScoreDy = (DynamicObject) OrmUtils.clone(scoreDy, false, true);
            // Takes a fresh bill number from the srm_score code rule, based on the clone's current
            // values.
            String billNo = CodeRuleServiceHelper.getNumber("srm_score", newScoreDy, "0");
            newScoreDy.set("billno", billNo);
            newScoreDy.set("bizstatus", SrmScoreStatusEnum.TOBESCORE.getValue()); //评估
            newScoreDy.set("cfmstatus", SrmScoreStatusEnum.TOBESTART.getValue());

            // 清掉评估过来的数据
            newScoreDy.set("sumscore", null);
            newScoreDy.set("supgrade", null);
            newScoreDy.set("auditgrade", null);
            // Trial and audit results go back to "A" while reviewer, approver, dates and opinions
            // are nulled, so the copy starts with no review trail.
            newScoreDy.set("trialresult", "A");
            newScoreDy.set("reviewer", null);
            newScoreDy.set("reviewdate", null);
            newScoreDy.set("suggestion", null);
            newScoreDy.set("auditresult", "A");
            newScoreDy.set("approver", null);
            newScoreDy.set("approvedate", null);
            newScoreDy.set("auditopinion", null);
            newScoreDy.set("cfmstatus", "A");
            newScoreDy.set("cfm", null);
            newScoreDy.set("cfmdate", null);
            newScoreDy.set("feedback", null);
            newScoreDy.set("calgrade", null);
            clearData(newScoreDy);
            scoreObjList.add(newScoreDy);
        }
        // Only elements of the save result that are DynamicObject instances add an id below.
        Object[] saveObj = SaveServiceHelper.save(scoreObjList.toArray(new DynamicObject[]{}));
        if (saveObj.length > 0) {
            List<Long> ids = new ArrayList<>(12);
            for (Object o : saveObj) {
                if (o instanceof DynamicObject) {
                    ids.add(((DynamicObject) o).getLong("id"));
                }
            }
            // Passes the new ids through an option variable because
            // afterExecuteOperationTransaction is a separate callback.
            getOption().setVariableValue("scoreIds", JacksonJsonUtil.toJSON(ids));
        }
        // Updates the evaluation-plan status once for each distinct task bill of the ended bills.
        if (taskbillIds.size() > 0){
            SrmScoreUtil.setEvaplanStatus(taskbillIds);
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // An empty string is used when the variable was never set, for example when no bill was
        // ended.
        String scoreIdStr = getOption().getVariableValue("scoreIds", "");
        List<Long> ids = JacksonJsonUtil.fromJSONList(scoreIdStr, Long.class);
        SrmAutoScoreService srmAutoScoreService = new SrmAutoScoreService();
        // executeOnce runs the push on a pool thread, so the operation does not wait for
        // auto-scoring.
        ThreadPools.executeOnce("SrmScoreRptRemarkOp_AutoScore", new Runnable() {

            @Override
            public void run() {
                srmAutoScoreService.pushAutoScoreTaskByTaskId(ids);
            }
        });

    }

    /**
     * Resets each entry to a manual score of 0, veto "9" and a final score of zero. It blanks each
     * subentry's note, scored flag, veto and attachment, and empties entryentity.
     */
    private void clearData(DynamicObject newScoreDy) {
        DynamicObjectCollection entryCols = newScoreDy.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryCols) {
            entry.set("manscore", 0);
            entry.set("veto", "9");
            entry.set("finalscore", BigDecimal.ZERO);

            DynamicObjectCollection subEntryCols = entry.getDynamicObjectCollection("subentry");
            for (DynamicObject subEntry : subEntryCols) {
                subEntry.set("note", "");
                subEntry.set("scorerscored", Boolean.FALSE);
                subEntry.set("scorerveto", null);
                subEntry.set("scoreattachment", null);
            }
        }
        // entryentity rows are removed outright rather than reset field by field.
        DynamicObjectCollection entryOvarAllEva = newScoreDy.getDynamicObjectCollection("entryentity");
        entryOvarAllEva.clear();
    }

}
