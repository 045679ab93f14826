/*
 * Checks score sheets through the plan push, save, recalculation and the remark copy, using the
 * evaluation.json records. The files helper counts a sheet's attachments in its attachment panel.
 * The row helper reaches one scorer's row inside one index row, so assertions can name a cell by
 * index and scorer position. Sheets pushed from a plan are found by plan number through
 * EvaPlanTest's helpers.
 */
package kd.scm.srm.opplugin.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.srm.opplugin.JobTestSupport;

/** Score sheets: made from a plan, saved, recalculated and copied for re-evaluation. */
class ScoreSheetTest extends JobTestSupport {
    @BeforeEach
    void data() {
        load("evaluation.json");
    }

    private static int files(long sheetId) {
        return AttachmentUtil.getAttachements("srm_score", sheetId, "attachmentpanel", "id").size();
    }

    /**
     * index selects the row of entry and scorer selects the row of that entry's subentry; both are
     * zero-based list positions.
     */
    private static DynamicObject row(DynamicObject sheet, int index, int scorer) {
        return sheet.getDynamicObjectCollection("entry").get(index).getDynamicObjectCollection("subentry").get(scorer);
    }

    @Test
    void planPushGivesScorerRowsPerIndexAndThePlanFiles() {
        assertTrue(run("srm_evaplan", "pushandsave", 401L).isSuccess());
        // Plan 401 is expected to yield two sheets, each linked back to the plan through
        // taskbillid.
        DynamicObject[] sheets = EvaPlanTest.sheets("EP-401");
        assertEquals(2, sheets.length);
        for (DynamicObject sheet : sheets) {
            assertEquals(401L, sheet.getLong("taskbillid"));
            assertEquals("[[11:60, 12:40], [12:100]]", EvaPlanTest.scorers(sheet));
            // The second scorer of the first index starts with value -1, and each sheet carries
            // one file from the plan.
            assertEquals(-1, row(sheet, 0, 1).getBigDecimal("value").intValue());
            assertEquals(1, files(sheet.getLong("id")));
        }
        // a plan without indexes gives a sheet without rows
        assertTrue(run("srm_evaplan", "pushandsave", 402L).isSuccess());
        assertTrue(EvaPlanTest.sheets("EP-402")[0].getDynamicObjectCollection("entry").isEmpty());
    }

    @Test
    void saveCopiesThePlanFilesOfSheetsWithATask() {
        // Sheet 311 has a task and receives the plan's file; sheet 312 has none and gets no file.
        assertTrue(run("srm_score", "save", 311L, 312L).isSuccess());
        assertEquals(1, files(311L));
        assertEquals(0, files(312L));
    }

    @Test
    void recalculationWeighsExpertScoresThenSetsStatus() {
        assertTrue(run("srm_score", "recalscore", 311L, 312L).isSuccess());
        DynamicObject sheet = get("srm_score", 311L);
        // The weighted expert score of the first scorer on the first index is 51.00. An abstaining
        // scorer ends with zero score and zero value.
        assertEquals(new BigDecimal("51.00"), row(sheet, 0, 0).getBigDecimal("scorerscore"));
        // abstained: no score
        assertEquals(0, row(sheet, 0, 1).getBigDecimal("score").signum());
        assertEquals(0, row(sheet, 0, 1).getBigDecimal("value").signum());
        // weight 0 counts unweighted; the system index (type 9) is left alone
        assertEquals(new BigDecimal("70.00"), row(sheet, 1, 0).getBigDecimal("scorerscore"));
        assertEquals(0, row(sheet, 2, 0).getBigDecimal("scorerscore").signum());
        // Sheet 311 ends at C, while sheet 312, recalculated in the same call, stays at B.
        assertEquals("C", sheet.getString("bizstatus"));
        DynamicObject open = get("srm_score", 312L);
        assertEquals(new BigDecimal("50.00"), row(open, 0, 0).getBigDecimal("scorerscore"));
        assertEquals("B", open.getString("bizstatus"));
    }

    @Test
    void remarkCopiesEndedSheetsForReEvaluation() {
        assertTrue(run("srm_score", "remark", 313L, 303L).isSuccess());
        // Copies are sheets of tasks 205 and 203 other than 305 and the two selected sheets. Only
        // one is found, so only one of the two selected sheets is copied.
        DynamicObject[] copies = BusinessDataServiceHelper.load("srm_score", "id",
                new QFilter("taskbillid", "in", List.of(205L, 203L)).and(new QFilter("id", "not in", List.of(305L, 313L, 303L))).toArray());
        assertEquals(1, copies.length);
        DynamicObject copy = copies[0];
        // The copy gets its own bill number and resets trial and confirmation results to A. It
        // also clears the grade and the entryentity rows, and unticks the scorer's scored flag.
        assertNotEquals("SC-313", copy.getString("billno"));
        assertEquals("A", copy.getString("trialresult"));
        assertEquals("A", copy.getString("cfmstatus"));
        assertNull(copy.getDynamicObject("supgrade"));
        assertTrue(copy.getDynamicObjectCollection("entryentity").isEmpty());
        assertFalse(row(copy, 0, 0).getBoolean("scorerscored"));
        // auto-scoring scored the system index, the expert index stays open
        assertEquals(new BigDecimal("70.00"), row(copy, 1, 0).getBigDecimal("scorerscore"));
        assertEquals("B", copy.getString("bizstatus"));
        // The copied sheet is set to Z and its batch 205 goes back to B.
        assertEquals("Z", get("srm_score", 313L).getString("bizstatus"));
        assertEquals("B", get("srm_evaplan_batch", 205L).getString("bizstatus"));
    }
}
