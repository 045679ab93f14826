package kd.scm.srm.common;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 * Statuses of score sheets (srm_score) and of their evaluation plans.
 */
public class SrmScoreUtil {

    /**
     * Marks each index row scored when none of its scorer rows is still open (a scorer, neither
     * scored nor abstained), and each sheet not ended SCORED when no index row is open, else TOBESCORE.
     */
    public static void setScoreStatus(Set<Long> scoreIds) {
        DynamicObject[] scores = BusinessDataServiceHelper.load("srm_score", "id,bizstatus,entry,entry.indexscored,subentry,subentry.scorer,subentry.scorerscored,subentry.abstain",
                new QFilter("id", "in", scoreIds).toArray());
        for (DynamicObject score : scores) {
            if (SrmScoreStatusEnum.ENDED.getValue().equals(score.getString("bizstatus"))) {
                continue;
            }
            boolean allScored = true;
            for (DynamicObject index : score.getDynamicObjectCollection("entry")) {
                boolean scored = true;
                for (DynamicObject row : index.getDynamicObjectCollection("subentry")) {
                    scored = scored && (row.getDynamicObject("scorer") == null || row.getBoolean("scorerscored") || row.getBoolean("abstain"));
                }
                index.set("indexscored", scored);
                allScored = allScored && scored;
            }
            score.set("bizstatus", allScored ? SrmScoreStatusEnum.SCORED.getValue() : SrmScoreStatusEnum.TOBESCORE.getValue());
        }
        SaveServiceHelper.save(scores);
    }

    /** The plans (srm_evaplan, srm_evaplan_batch) get to be scored again. */
    public static void setEvaplanStatus(Set<Long> taskbillIds) {
        for (String entity : new String[]{"srm_evaplan", "srm_evaplan_batch"}) {
            DynamicObject[] plans = BusinessDataServiceHelper.load(entity, "id,bizstatus", new QFilter("id", "in", taskbillIds).toArray());
            for (DynamicObject plan : plans) {
                plan.set("bizstatus", SrmEvaPlanStatusEnum.TOBESCORE.getValue());
            }
            SaveServiceHelper.save(plans);
        }
    }
}
