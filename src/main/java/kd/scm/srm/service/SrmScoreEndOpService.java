package kd.scm.srm.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 * Ends evaluation plans once their score reports are ended.
 */
public class SrmScoreEndOpService {
    /** Plan status: terminated. */
    private static final String PLAN_ENDED = "Z";

    /** Each plan (srm_evaplan or srm_evaplan_batch) none of whose score reports is still open gets status Z. */
    public void setEndEvaPlanStatus(Set<Long> taskbillIds) {
        for (String entity : new String[]{"srm_evaplan", "srm_evaplan_batch"}) {
            DynamicObject[] plans = BusinessDataServiceHelper.load(entity, "id,bizstatus", new QFilter("id", "in", taskbillIds).toArray());
            for (DynamicObject plan : plans) {
                boolean open = QueryServiceHelper.exists("srm_scorerpt", new QFilter("taskbillid", "=", plan.getPkValue())
                        .and(new QFilter("cfmstatus", "!=", SrmScoreStatusEnum.ENDED.getValue())).toArray());
                if (!open) {
                    plan.set("bizstatus", PLAN_ENDED);
                }
            }
            SaveServiceHelper.save(plans);
        }
    }
}
