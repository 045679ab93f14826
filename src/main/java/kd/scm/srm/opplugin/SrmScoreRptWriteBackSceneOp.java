/*
 * Writes the business status and total score of each operated srm_scorerpt record onto the
 * srm_sceneexam bills whose evaplanbatchbillno equals the report's taskbillno. It reads the
 * reports by id into two maps keyed by that number. It then loads the matching scene exams, sets
 * evastatus and scenescore, and saves them.
 */
package kd.scm.srm.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrmScoreRptWriteBackSceneOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Both maps are keyed by taskbillno. If two reports share a number, the later row from the
        // query wins in both maps.
        Map<String, String> scoreRptBizstatusMap = new HashMap<>(16);
        Map<String, BigDecimal> scoreRptFinalScoreMap = new HashMap<>(16);
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject data : e.getDataEntities()) {
            idSet.add(data.getLong("id"));
        }
        // Reads the three fields from the database by id, not from the operated entities.
        DynamicObjectCollection srm_scorerpts = QueryServiceHelper.query("srm_scorerpt", "bizstatus,taskbillno,sumscore", new QFilter[]{new QFilter("id", "in", idSet)});
        for (DynamicObject data : srm_scorerpts) {
            String bizstatus = data.getString("bizstatus");
            String taskbillno = data.getString("taskbillno");
            BigDecimal sumscore = data.getBigDecimal("sumscore");
            scoreRptBizstatusMap.put(taskbillno, bizstatus);
            scoreRptFinalScoreMap.put(taskbillno, sumscore);
        }
        // The filter uses the map keys, so every loaded scene exam has an entry in both maps.
        DynamicObject[] srm_sceneexams = BusinessDataServiceHelper.load("srm_sceneexam", "billno,evaplanbatchbillno,evastatus,scenescore", new QFilter[]{new QFilter("evaplanbatchbillno", "in", scoreRptBizstatusMap.keySet())});
        for (DynamicObject srm_sceneexam : srm_sceneexams) {
            String evaplanbatchbillno = srm_sceneexam.getString("evaplanbatchbillno");
            srm_sceneexam.set("evastatus", scoreRptBizstatusMap.get(evaplanbatchbillno));
            srm_sceneexam.set("scenescore", scoreRptFinalScoreMap.get(evaplanbatchbillno));
        }
        // Saves even when no scene exam matched, which gives an empty array.
        SaveServiceHelper.save(srm_sceneexams);
    }
}
