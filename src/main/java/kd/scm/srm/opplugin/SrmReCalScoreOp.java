/*
 * Recomputes each scorer's weighted score on the operation's srm_score records, then refreshes
 * their status. afterExecuteOperationTransaction collects the record ids and the ids of the scorer
 * sub-rows under indexes whose scoretype is "1". It passes the sub-row ids to saveScoreDetail,
 * which loads them as srm_score_detail records, recalculates scorerscore and saves them. Finally,
 * it hands the record ids to SrmScoreUtil.setScoreStatus.
 */
package kd.scm.srm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.common.SrmScoreUtil;

public class SrmReCalScoreOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The nested entry and subentry fields are requested so that each index's scoretype and
        // the sub-row keys are available on the entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("scheme");
        fieldKeys.add("scheme.entryentity");
        fieldKeys.add("entry");
        fieldKeys.add("entry.index");
        fieldKeys.add("entry.index.scoretype");
        fieldKeys.add("taskbillid");
        fieldKeys.add("entry.subentry");
        fieldKeys.add("entry.subentry.value");
        fieldKeys.add("entry.subentry.score");
        fieldKeys.add("entry.subentry.scorerweight");
        fieldKeys.add("entry.subentry.scorerscore");
        fieldKeys.add("entry.subentry.scorerveto");
        fieldKeys.add("entry.subentry.*");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        List<Long> detailIds = new ArrayList<>(64);
        Set<Long> scoreIds = new HashSet<>(64);
        for (DynamicObject info : dataEntities) {
            scoreIds.add(info.getLong("id"));
            DynamicObjectCollection indexs = info.getDynamicObjectCollection("entry");
            for (DynamicObject index : indexs) {
                // Only sub-rows of scoretype "1" indexes are collected; rows under other indexes
                // are left unchanged.
                if ("1".equals(index.getString("index.scoretype"))) {
                    DynamicObjectCollection subentrys = index.getDynamicObjectCollection("subentry");
                    for (DynamicObject subentry : subentrys) {
                        // The sub-row primary key is used as the srm_score_detail id in
                        // saveScoreDetail.
                        detailIds.add(Long.parseLong(subentry.getPkValue().toString()));
                    }
                }
            }
        }
        // When no qualifying sub-row exists, the method returns before setScoreStatus, so the
        // status refresh is skipped as well.
        if (detailIds.size() == 0) {
            return;
        }
        saveScoreDetail(detailIds);
        if (scoreIds.size() > 0) {
            SrmScoreUtil.setScoreStatus(scoreIds);
        }
    }

    /**
     * 计算专家评分
     */
    public static void saveScoreDetail(List<Long> detailIds) {
        // 更新并保存专家评分信息
        String selectFields = "id,scorer,value,score,accordance,scorerveto,scorerweight,scorerscore," +
                "note,scorerscored,scoreattachment,scorersave,abstain";
        // saveScoreDetail is public and static, so it can also be called with detail ids from
        // outside this operation. Rows are loaded from srm_score_detail by id.
        DynamicObject[] detailRows = BusinessDataServiceHelper.load("srm_score_detail",
                selectFields, new QFilter[]{new QFilter("id", QCP.in, detailIds)});
        for (DynamicObject row : detailRows) {
            //专家是否弃权，若弃权则得分和实际得分为0
            if (row.getBoolean("abstain")) {
                row.set("value", BigDecimal.ZERO);
                row.set("score", BigDecimal.ZERO);
            }
            //专家（分值）得分 = 专家得分（得分） * [专家得分（得分）的比重] / 100
            BigDecimal scorerweight = row.getBigDecimal("scorerweight").divide(new BigDecimal("100"),
                    row.getBigDecimal("scorerweight").scale() + 2, BigDecimal.ROUND_HALF_UP);
            // The weight percent is divided by 100, keeping two extra decimals, so 60.00 becomes
            // 0.6000. A weight of zero or less is replaced by 1, so the full score counts.
            if (scorerweight.compareTo(BigDecimal.ZERO) <= 0) {
                scorerweight = BigDecimal.ONE;
            }
            BigDecimal score = row.getBigDecimal("score");
            if (null == score) {
                score = BigDecimal.ZERO;
            }
            // Worked example: a score of 85.5 with weight 60.00 gives 85.5 × 0.6000 = 51.30000,
            // rounded half-up to 51.30. A null score gives 0.00.
            row.set("scorerscore", score.multiply(scorerweight).setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        SaveServiceHelper.save(detailRows);
    }
}
