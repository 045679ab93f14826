/*
 * Tests evaluation plans (srm_evaplan_batch) on records from evaluation.json. It covers pushing a
 * scene exam into a plan, releasing plans into score sheets (srm_score), unpushing, terminating
 * through srm_evaplanbatch_end, and urging. Sheets are found by the plan's bill number in
 * taskbillno. scorers prints each sheet's scorer rows, so a whole sheet's weighting is compared as
 * one string.
 */
package kd.scm.srm.opplugin.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.scm.srm.opplugin.JobTestSupport;

/** Evaluation plans: the scene exam's plan, its release, unlinking, termination and urging. */
class EvaPlanTest extends JobTestSupport {
    @BeforeEach
    void data() {
        load("evaluation.json");
    }

    static DynamicObject[] sheets(String taskbillno) {
        // Loads only the ids of the sheets whose taskbillno equals the given plan bill number.
        return BusinessDataServiceHelper.load("srm_score", "id", new QFilter("taskbillno", "=", taskbillno).toArray());
    }

    /** Per index row of a sheet its scorer rows as "scorer:weight". */
    static String scorers(DynamicObject sheet) {
        // Builds one list per index row, each entry being scorer id, a colon, then the weight in
        // plain notation. For example, [[11:60, 12:40], [12:100], [0:100]] means the first index
        // is split 60/40 between scorers 11 and 12, the second goes to 12 alone, and the third's
        // scorer id reads 0.
        return sheet.getDynamicObjectCollection("entry").stream().map(r -> r.getDynamicObjectCollection("subentry").stream()
                .map(s -> s.getLong("scorer_id") + ":" + s.getBigDecimal("scorerweight").toPlainString()).toList()).toList().toString();
    }

    @Test
    void sceneExamPushedToPlanThatIsReleased() {
        // The exam moves to E with evastatus B and stores both the id and the bill number of the
        // new plan. The plan comes out released (bizstatus B, billstatus C) with one sheet that
        // points back to it by taskbillid.
        assertTrue(run("srm_sceneexam", "pushevaplan", 101L).isSuccess());
        DynamicObject exam = get("srm_sceneexam", 101L);
        assertEquals("E", exam.getString("auditstatus"));
        assertEquals("B", exam.getString("evastatus"));
        DynamicObject plan = get("srm_evaplan_batch", exam.getLong("evaplanbatchid"));
        assertEquals(exam.getString("evaplanbatchbillno"), plan.getString("billno"));
        assertEquals("B", plan.getString("bizstatus"));
        assertEquals("C", plan.getString("billstatus"));
        DynamicObject[] sheets = sheets(plan.getString("billno"));
        assertEquals(1, sheets.length);
        assertEquals(plan.getLong("id"), sheets[0].getLong("taskbillid"));
        assertEquals("[[11:60, 12:40], [12:100], [0:100]]", scorers(sheets[0]));
    }

    @Test
    void sceneExamWithIncompleteScorersIsRefused() {
        OperationResult result = run("srm_sceneexam", "pushevaplan", 102L);
        assertFalse(result.isSuccess());
        // Both the weight total and the missing scorer are reported, and the exam is left without
        // a plan id.
        assertEquals(List.of("指标分类质量的评分人权重合计须为100。", "评审指标响应速度未指定评分人。"), messages(result));
        assertEquals(0, get("srm_sceneexam", 102L).getLong("evaplanbatchid"));
    }

    @Test
    void releaseFillsIndexAndScorerRowsPerSupplier() {
        // Releasing plan 201 makes one sheet per supplier, two here, and each sheet starts at
        // bizstatus B.
        assertTrue(run("srm_evaplan_batch", "pushandsave", 201L).isSuccess());
        assertEquals("B", get("srm_evaplan_batch", 201L).getString("bizstatus"));
        DynamicObject[] sheets = sheets("EPB-201");
        assertEquals(2, sheets.length);
        assertEquals("B", sheets[0].getString("bizstatus"));
        assertEquals("[[11:60, 12:40], [12:100], [0:100]]", scorers(sheets[0]));
        // the scorer of class 33 matches no index of the scheme
        assertEquals("[[11:100], [11:100], [0:100]]", scorers(sheets[1]));
    }

    @Test
    void unpushTerminatesOpenPlanAndUnlinksExams() {
        // One unpush covers an exam whose plan is open (103), one whose plan is finished (104) and
        // one whose plan no longer exists (106). All three exams end at A.
        assertTrue(run("srm_sceneexam", "unpushevaplan", 103L, 104L, 106L).isSuccess());
        DynamicObject exam = get("srm_sceneexam", 103L);
        assertEquals("A", exam.getString("auditstatus"));
        assertNull(exam.getString("evaplanbatchbillno"));
        assertEquals(0, exam.getLong("evaplanbatchid"));
        // Open plan 203 becomes Z, and its sheet 303 is flagged terminate.
        assertEquals("Z", get("srm_evaplan_batch", 203L).getString("bizstatus"));
        assertEquals("terminate", get("srm_score", 303L).getString("termination"));
        // a finished plan stays as it is
        assertEquals("F", get("srm_evaplan_batch", 204L).getString("bizstatus"));
        assertEquals("A", get("srm_sceneexam", 104L).getString("auditstatus"));
        // the plan of 106 no longer exists
        assertEquals(0, get("srm_sceneexam", 106L).getLong("evaplanbatchid"));
        assertEquals("A", get("srm_sceneexam", 106L).getString("auditstatus"));
    }

    @Test
    void terminateEndsSheetsAndFlagsReadyGroupPlans() {
        // Terminating 203 and 208 sets sheet 303's bizstatus and cfmstatus to Z, records
        // terminater id 1, and ends the plan.
        assertTrue(run("srm_evaplanbatch_end", "terminate", 203L, 208L).isSuccess());
        DynamicObject sheet = get("srm_score", 303L);
        assertEquals("Z", sheet.getString("bizstatus"));
        assertEquals("Z", sheet.getString("cfmstatus"));
        assertEquals(1L, sheet.getLong("terminater_id"));
        assertEquals("Z", get("srm_evaplan_batch", 203L).getString("bizstatus"));
        // plan 205 is ended with an approved report, and so is plan 209 of the second group
        assertEquals("1", get("srm_groupevaplan", 71L).getString("cansumcalculate"));
        assertEquals("1", get("srm_groupevaplan", 74L).getString("cansumcalculate"));
    }

    @Test
    void groupPlanNeedsAnApprovedReport() {
        // Report 321 of plan 206 is ended, but group plan 72 gets no cansumcalculate flag because
        // it has no approved report.
        assertTrue(run("srm_evaplanbatch_end", "terminate", 206L).isSuccess());
        assertEquals("Z", get("srm_scorerpt", 321L).getString("bizstatus"));
        assertNull(get("srm_groupevaplan", 72L).getString("cansumcalculate"));
        // plans without sheets, one of them in a group
        assertTrue(run("srm_evaplanbatch_end", "terminate", 204L, 208L).isSuccess());
        assertEquals("Z", get("srm_evaplan_batch", 204L).getString("bizstatus"));
        assertEquals("1", get("srm_groupevaplan", 74L).getString("cansumcalculate"));
    }

    @Test
    void urgeOncePerTenMinutesForReleasedPlans() {
        assertTrue(run("srm_evaplan_batch", "sendurgemessage", 203L).isSuccess());
        // A second urge within ten minutes is refused with the too-frequent message.
        OperationResult again = run("srm_evaplan_batch", "sendurgemessage", 203L);
        assertEquals(List.of("操作频繁，请十分钟后再试。"), messages(again));
        // a plan not released (billstatus A) is not held back
        assertTrue(run("srm_evaplan_batch", "sendurgemessage", 201L).isSuccess());
        // 201 is urged twice in a row without refusal. Together with 203's first urge, that makes
        // three sent messages.
        assertTrue(run("srm_evaplan_batch", "sendurgemessage", 201L).isSuccess());
        assertEquals(3, MessageCenterServiceHelper.getSentMessages().size());
    }
}
