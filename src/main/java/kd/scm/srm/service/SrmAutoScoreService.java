package kd.scm.srm.service;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.common.SrmScoreUtil;

/**
 * Automatic scoring of score sheets (srm_score): the system-scored indexes (score type 9, one
 * row without scorer) score the value they carry.
 */
public class SrmAutoScoreService {

    /** Scores the rows of type 9 indexes whose value is set (not negative), then refreshes the sheets' status. */
    public void pushAutoScoreTaskByTaskId(List<Long> scoreIds) {
        if (scoreIds == null || scoreIds.isEmpty()) {
            return;
        }
        DynamicObject[] scores = BusinessDataServiceHelper.load("srm_score", "id,entry,entry.index,subentry",
                new QFilter("id", "in", scoreIds).toArray());
        for (DynamicObject score : scores) {
            for (DynamicObject index : score.getDynamicObjectCollection("entry")) {
                if (!"9".equals(index.getString("index.scoretype"))) {
                    continue;
                }
                for (DynamicObject row : index.getDynamicObjectCollection("subentry")) {
                    BigDecimal value = row.getBigDecimal("value");
                    if (value != null && value.signum() >= 0) {
                        BigDecimal weight = row.getBigDecimal("scorerweight");
                        row.set("score", value);
                        row.set("scorerscore", value.multiply(weight == null || weight.signum() <= 0 ? new BigDecimal(100) : weight)
                                .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
                        row.set("scorerscored", Boolean.TRUE);
                    }
                }
            }
        }
        SaveServiceHelper.save(scores);
        SrmScoreUtil.setScoreStatus(new HashSet<>(scoreIds));
    }
}
