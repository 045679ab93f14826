/*
 * Checks the submit and audit operations of the srm_supquit bill against fixture records, through
 * helpers inherited from JobTestSupport. Each test calls run with a bill entity, an operation key
 * and bill ids, then checks the returned OperationResult: the ids that passed and the texts that
 * messages extracts from it. It then reads stored fields of the bills and of the category,
 * supplier, qualification and assignment records that the operation changed. Records are named by
 * entity and id, so every expectation depends on the contents of supplierchange_quit.json.
 */
package kd.scm.srm.opplugin.supplierchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.opplugin.JobTestSupport;

/** The supplier quit bill: submit and audit, with supplier management parameter B. */
class SupplierQuitTest extends JobTestSupport {
    /**
     * Loads the fixture before every test, so the entity and id pairs used in the assertions refer
     * to that file's records.
     */
    @BeforeEach
    void data() {
        load("supplierchange_quit.json");
    }

    /**
     * Returns a field as text, so status codes compare as strings such as "B" or "0". A field that
     * holds no value is expected to come back as null, which one audit assertion relies on.
     */
    private static String value(String entity, long id, String field) {
        return get(entity, id).getString(field);
    }

    @Test
    void submitMarksBillsSubmittedAndRefusesRepeatedOrMissingOrgs() {
        // Submits three bills in one call: bills 1 and 2 pass and bill 3 does not. The call yields
        // exactly two messages, one reporting that rows 1 and 2 repeat and one asking for a valid
        // exit org on a partial exit.
        OperationResult result = run("srm_supquit", "submit", 1L, 2L, 3L);
        assertEquals(List.of(1L, 2L), result.getSuccessPkIds());
        assertEquals(List.of("第1行与第2行数据重复。", "部分退出时，请录入有效退出组织 。"), messages(result));
        // Submitted bills move to status B, while the refused bill 3 keeps A.
        assertEquals("B", value("srm_supquit", 1, "auditstatus"));
        assertEquals("A", value("srm_supquit", 3, "auditstatus"));
        // Two audit-info rows with status B match the two bills that passed.
        assertEquals(2, QueryServiceHelper.query("srm_auditinfo", "billid", new QFilter("auditstatus", "=", "B").toArray()).size());
    }

    @Test
    void auditExitsCategoryLibraryCancelsAssignmentsAndDisables() {
        // The message list is passed as the failure text, so a refused audit shows its reasons.
        OperationResult result = run("srm_supquit", "audit", 1L, 2L, 6L);
        assertTrue(result.isSuccess(), messages(result).toString());
        // An audited bill moves on to status C.
        assertEquals("C", value("srm_supquit", 1, "auditstatus"));
        // full exit with disablesupplier: every category, assignment, qualification and the suppliers
        assertEquals("3", value("srm_supcategory", 1, "auditstatus"));
        assertEquals("3", value("srm_supcategory", 2, "auditstatus"));
        assertEquals("3", value("srm_supplier", 1, "supplier_status"));
        assertEquals("0", value("srm_supplier", 1, "enable"));
        assertEquals("3", value("bd_supplier", 1, "supplier_status"));
        assertEquals("0", value("bd_supplier", 1, "enable"));
        assertEquals("3", value("srm_supplier_qualifyhouse", 1, "supplier_status"));
        assertEquals("0", value("srm_supplier_qualifyhouse", 1, "enable"));
        assertEquals("0", value("bd_supplier", 2, "enable"));
        // partial exit: only the checked org 20
        assertEquals("3", value("srm_supcategory", 3, "auditstatus"));
        // Category 4 keeps status "1", so the partial exit leaves categories outside org 20 as
        // they were.
        assertEquals("1", value("srm_supcategory", 4, "auditstatus"));
        assertEquals("3", value("srm_supplier_qualifyhouse", 2, "supplier_status"));
        // Qualification 3 is left with no status at all.
        assertEquals(null, value("srm_supplier_qualifyhouse", 3, "supplier_status"));
        // On a partial exit, srm_supplier 2 remains enabled.
        assertEquals("1", value("srm_supplier", 2, "enable"));
        // A query with no filter returns every bd_assign row, and only id 4 is left after the
        // audit.
        assertEquals(List.of(4L), QueryServiceHelper.query("bd_assign", "id", null).stream().map(r -> r.getLong("id")).toList());
        // a supplier without master data quits too
        assertEquals("3", value("srm_supplier", 3, "supplier_status"));
    }

    @Test
    void auditAndSubmitRefuseASecondFullExit() {
        // Bill 5 names a supplier and purchasing org that were already fully exited, so the audit
        // is refused. The bill keeps status B, and a second submit is refused with the same text
        // except for the verb.
        assertEquals(List.of("供应商(Sup B)，采购组织(East)已经被整体退出，不允许再次审核。"), messages(run("srm_supquit", "audit", 5L)));
        assertEquals("B", value("srm_supquit", 5, "auditstatus"));
        assertEquals(List.of("供应商(Sup B)，采购组织(East)已经被整体退出，不允许再次提交。"), messages(run("srm_supquit", "submit", 5L)));
    }
}
