/*
 * Exercises the score-report operations on the records of evaluation.json: direct approval and
 * rejection, ending and terminating, write-back to the scene exam, pushing reports into a summary,
 * and auditing that summary. Each test runs an operation through the inherited run helper and
 * checks that it succeeded. It then reloads the affected reports, plans, batches or scene exams
 * with get and compares their fields. The status helper folds four report fields into one string,
 * so a single assertion pins a report's whole state.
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

/** Score reports: approval, ending, write-back to the scene exam, summary and its audit. */
class ScoreReportTest extends JobTestSupport {
    @BeforeEach
    void data() {
        // Loaded before every test; all ids used below refer to records of this fixture.
        load("evaluation.json");
    }

    private static String status(long rptId) {
        DynamicObject rpt = get("srm_scorerpt", rptId);
        // Order is bizstatus, trialresult, auditresult, cfmstatus. Concatenation writes a null
        // field as the text null, so GnullnullZ means bizstatus G, no trial or audit result, and
        // confirmation status Z.
        return rpt.getString("bizstatus") + rpt.getString("trialresult") + rpt.getString("auditresult") + rpt.getString("cfmstatus");
    }

    @Test
    void directApprovalApprovesReportsAndFlagsGroupPlan() {
        assertTrue(run("srm_scorerpt", "directapprove_exec", 321L, 323L, "cfmOption=同意").isSuccess());
        // G for the business status, B for both trial and audit results, and no confirmation
        // status yet.
        assertEquals("GBBnull", status(321L));
        DynamicObject rpt = get("srm_scorerpt", 321L);
        assertEquals("同意", rpt.getString("auditopinion"));
        // the audited grade, else the calculated one
        assertEquals(61L, rpt.getLong("supgrade_id"));
        assertEquals(61L, get("srm_scorerpt", 323L).getLong("supgrade_id"));
        // Two messages are expected for the two approved reports.
        assertEquals(2, MessageCenterServiceHelper.getSentMessages().size());
        // Approval is also expected to set the summary flag on group plan 72 and move scene exam
        // 105 to G.
        assertEquals("1", get("srm_groupevaplan", 72L).getString("cansumcalculate"));
        assertEquals("G", get("srm_sceneexam", 105L).getString("evastatus"));
    }

    @Test
    void rejectRecordsTheRejectionOnly() {
        assertTrue(run("srm_scorerpt", "directapprove_reject", 322L, "cfmOption=分数有误").isSuccess());
        // Rejection gives Z, C, C and no confirmation status. It leaves no grade and, unlike
        // approval, leaves the group plan's flag null.
        assertEquals("ZCCnull", status(322L));
        assertNull(get("srm_scorerpt", 322L).getDynamicObject("supgrade"));
        assertNull(get("srm_groupevaplan", 72L).getString("cansumcalculate"));
    }

    @Test
    void terminateEndsReportsAndTheirPlan() {
        assertTrue(run("srm_scorerpt", "terminate", 331L, 332L).isSuccess());
        assertEquals("GnullnullZ", status(331L));
        // Terminating both reports 331 and 332 ends batch 207 and opens group plan 73 for summary
        // calculation.
        assertEquals("Z", get("srm_evaplan_batch", 207L).getString("bizstatus"));
        assertEquals("1", get("srm_groupevaplan", 73L).getString("cansumcalculate"));
    }

    @Test
    void planStaysWhileAReportIsOpen() {
        assertTrue(run("srm_scorerpt", "end", 331L).isSuccess());
        assertEquals("GnullnullZ", status(331L));
        // Ending only report 331 leaves the flag unset. Terminating 331 alone then moves the batch
        // to C, rather than to Z as when both reports were terminated.
        assertNull(get("srm_groupevaplan", 73L).getString("cansumcalculate"));
        assertTrue(run("srm_scorerpt", "terminate", 331L).isSuccess());
        assertEquals("C", get("srm_evaplan_batch", 207L).getString("bizstatus"));
    }

    @Test
    void writeBackCopiesStatusAndScoreToSceneExam() {
        assertTrue(run("srm_scorerpt", "writebackscene", 321L).isSuccess());
        DynamicObject exam = get("srm_sceneexam", 105L);
        assertEquals("C", exam.getString("evastatus"));
        // Report 321's status and score reach scene exam 105, while exam 103 keeps B.
        assertEquals(88, exam.getBigDecimal("scenescore").intValue());
        assertEquals("B", get("srm_sceneexam", 103L).getString("evastatus"));
    }

    @Test
    void summarySortsReportsByScoreWithTheirGrades() {
        assertTrue(run("srm_scorerpt", "pushandsave", 321L, 322L, 323L).isSuccess());
        // Reports 321, 322 and 323 share task 206, so exactly one summary is expected for that
        // task, with evaluation method 2.
        DynamicObject[] sums = BusinessDataServiceHelper.load("srm_scorerptsum", "id", new QFilter("taskbillid", "=", 206L).toArray());
        assertEquals(1, sums.length);
        assertEquals("2", sums[0].getString("evamethod"));
        // report 323's supplier grade replaces its calculated grade
        assertEquals("[323:62, 321:62, 322:61]", sums[0].getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getLong("rptid") + ":" + r.getLong("calgrade_id")).toList().toString());
    }

    @Test
    void summaryAuditApprovesItsReports() {
        assertTrue(run("srm_scorerptsum", "audit", 341L).isSuccess());
        // Auditing summary 341 gives its reports 331 and 332 the full approved state GBBA,
        // confirmation status A included.
        assertEquals("GBBA", status(331L));
        assertEquals("GBBA", status(332L));
        // Summary 342 names report 999, which the fixture lacks, so its audit fails with that
        // single message.
        OperationResult failed = run("srm_scorerptsum", "audit", 342L);
        assertFalse(failed.isSuccess());
        assertEquals(List.of("srm_scorerpt 999 does not exist"), messages(failed));
    }
}
