/*
 * Exercises the aptitude exam (srm_aptitudeexam) and the access bills linked to it through the
 * operation runner. Each test loads access.json, runs operations by entity, operation name and
 * ids, then reloads records to check statuses, pushed bills and message texts. Several tests
 * switch the SRM parameter newaccessflow on partway through with param, so the steps after that
 * call run under the new access flow and the steps before it under the old one. Pushed bills are
 * found through their link field back to the source id.
 */
package kd.scm.srm.opplugin.access;

import static kd.scm.srm.opplugin.access.RfiQuestionTest.find;
import static kd.scm.srm.opplugin.access.RfiQuestionTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.srm.opplugin.JobTestSupport;

/** The aptitude exam and the bills of its access flow. */
class AccessFlowTest extends JobTestSupport {
    @BeforeEach
    void data() {
        load("access.json");
    }

    /**
     * Takes the last bill whose link field equals the source id and reloads it whole, because find
     * loads only the id field. With no match the index is -1, so the call throws rather than
     * returning null.
     */
    private static DynamicObject pushed(String entity, String field, long source) {
        DynamicObject[] found = find(entity, field, source);
        return get(entity, found[found.length - 1].getPkValue());
    }

    @Test
    void endProgressClosesLinkedBillsOfOldOrNewFlow() {
        // run turns the endreason=... argument into an option variable, so the reason reaches the
        // operation and is stored on exam 301. Under the old flow, its linked scene, sample and
        // notify bills become F, and supplier approval 432 is left untouched.
        assertTrue(run("srm_aptitudeexam", "endprogress", 301L, "endreason=供应商放弃").isSuccess());
        assertEquals("F", get("srm_aptitudeexam", 301L).getString("auditstatus"));
        assertEquals("供应商放弃", get("srm_aptitudeexam", 301L).getString("endreason"));
        assertEquals("F", get("srm_sceneexam", 401L).getString("auditstatus"));
        assertEquals("F", get("srm_sampleexam", 421L).getString("auditstatus"));
        assertEquals("F", get("srm_samplenotify", 411L).getString("cfmstatus"));
        assertNull(get("srm_supapprove", 432L).getString("auditstatus"));
        // new flow: the bills of the access nodes (302 has the approval node), not the flags
        param("newaccessflow", true);
        // With newaccessflow on, exam 302 closes the bill of its approval access node (431), not
        // the bills its flags point to, so scene 402 keeps a null status. No endreason is passed
        // here, so none is stored.
        assertTrue(run("srm_aptitudeexam", "endprogress", 302L).isSuccess());
        assertEquals("F", get("srm_supapprove", 431L).getString("auditstatus"));
        assertNull(get("srm_sceneexam", 402L).getString("auditstatus"));
        assertNull(get("srm_aptitudeexam", 302L).getString("endreason"));
    }

    @Test
    void regSupplierAptitudeTakesBiztypeNodesAndCategoriesFromTheApply() {
        param("newaccessflow", true);
        // Both registrations are pushed in one call. 62's exam takes its entry type, flags, nodes
        // and category rows from the apply, while 63's exam gets type 0 and no node rows.
        assertTrue(run("srm_supplierreg", "pushaptitudeexam", 62L, 63L).isSuccess());
        DynamicObject apt = pushed("srm_aptitudeexam", "supplier", 62L);
        assertEquals("0", apt.getString("type"));
        assertEquals(91L, apt.getLong("entertype.id"));
        assertTrue(apt.getBoolean("isscene") && apt.getBoolean("issample") && !apt.getBoolean("isapprove"));
        List<Long> nodes = apt.getDynamicObjectCollection("entry_node").stream().map(r -> r.getLong("accessnode.id")).toList();
        // biztype node 101 first; the mandatory 102 and 104 once each; the exam's own node 103 left out
        assertEquals(101L, nodes.get(0));
        // Comparing the nodes as a set and then checking the size proves that 101, 102 and 104
        // each appear exactly once and that nothing else is present.
        assertEquals(Set.of(101L, 102L, 104L), Set.copyOf(nodes));
        assertEquals(3, nodes.size());
        DynamicObject row = apt.getDynamicObjectCollection("entryentity").get(0);
        // Putting the category, material, isenter and categorystatus of the first row into one
        // list means a mismatch reports all four values at once.
        assertEquals(List.of(131L, 141L, "1", "9"), List.of(row.getLong("category.id"), row.getLong("material.id"), row.getString("isenter"), row.getString("categorystatus")));
        DynamicObject plain = pushed("srm_aptitudeexam", "supplier", 63L);
        assertEquals("0", plain.getString("type"));
        assertTrue(plain.getDynamicObjectCollection("entry_node").isEmpty());
    }

    @Test
    void sceneBotpTakesTheSupplierDefaultContact() {
        // Both exams are pushed in one call. Only 301's scene exam gets the supplier's default
        // contact; 302's gets no linkman.
        assertTrue(run("srm_aptitudeexam", "pushandsave", 301L, 302L).isSuccess());
        DynamicObject scene = pushed("srm_sceneexam", "aptitudeno", 301L);
        assertEquals(List.of("张三", "z@x.com", "13900006666"), List.of(scene.getString("supplierlinkman"),
                scene.getString("supplierlinkemail"), scene.getString("supplierlinkmobile")));
        assertNull(pushed("srm_sceneexam", "aptitudeno", 302L).getString("supplierlinkman"));
    }

    @Test
    void supApproveSubmitChecksTheExamAndRecordsTheSubmitter() {
        OperationResult result = run("srm_supapprove", "submit", 431L, 432L);
        // Only 431 passes. The duplicate-row message and the message that APT-1 lacks the supplier
        // approval step come back in that order.
        assertEquals(List.of(431L), result.getSuccessPkIds());
        assertEquals(List.of("第1行与第2行数据重复。", "资质审查单APT-1不包含供应商审批环节。"), messages(result));
        assertEquals("B", get("srm_supapprove", 431L).getString("auditstatus"));
        // A successful submit also writes an audit info row (srm_auditinfo), linked by billid,
        // with status B.
        assertEquals("B", find("srm_auditinfo", "billid", 431L)[0].getString("auditstatus"));
    }

    @Test
    void accessBillValidatorsOnSubmit() {
        OperationResult scene = run("srm_sceneexam", "submit", 401L, 402L);
        // 402 is refused with three messages: the missing team member name, the missing team
        // leader, and APT-2 lacking the scene exam step. 401 is submitted to B.
        assertEquals(List.of(401L), scene.getSuccessPkIds());
        assertEquals(List.of("请录入考察小组成员分录人员姓名。", "请指定一名组长。", "资质审查单APT-2不包含现场考察环节。"), messages(scene));
        assertEquals("B", get("srm_sceneexam", 401L).getString("auditstatus"));
        OperationResult notify = run("srm_samplenotify", "submit", 411L, 412L);
        assertEquals(List.of(411L), notify.getSuccessPkIds());
        assertEquals(List.of("送样物料不能为空，请录入。"), messages(notify));
        // The sample exam is refused because its sample notify SN-1 has not been confirmed by the
        // supplier.
        assertEquals(List.of("以下送样通知单：SN-1 供应商未确认，不能提交，\n 如果不需要，请删除送样通知单。"), messages(run("srm_sampleexam", "submit", 421L)));
        assertEquals(List.of("第1行与第2行数据重复。"), messages(run("srm_materialexam", "submit", 441L)));
        OperationResult apt = run("srm_aptitudeexam", "submit", 301L, 303L);
        assertEquals(List.of(301L), apt.getSuccessPkIds());
        // 303 is refused because it introduces by category but has no purchase category.
        assertEquals(List.of("按品类引入时，请录入采购品类 。"), messages(apt));
        // new flow: the exam's access nodes decide
        param("newaccessflow", true);
        // With newaccessflow on, the last message names the exam's access nodes instead of its
        // scene step, while the two team messages stay the same.
        assertEquals(List.of("请录入考察小组成员分录人员姓名。", "请指定一名组长。", "资质审查单APT-2的准入节点不包含现场考察。"),
                messages(run("srm_sceneexam", "submit", 402L)));
    }

    @Test
    void secondUrgeWithinTenMinutesIsRefused() {
        assertTrue(run("srm_groupevaplan", "sendurgemessage", 501L).isSuccess());
        // A second urge within ten minutes is refused. The audit urge is limited separately, since
        // its first call after the plain urge still succeeds.
        assertEquals(List.of("操作频繁，请十分钟后再试。"), messages(run("srm_groupevaplan", "sendurgemessage", 501L)));
        assertTrue(run("srm_groupevaplan", "sendauditurgemessage", 501L).isSuccess());
        assertEquals(List.of("操作频繁，请十分钟后再试。"), messages(run("srm_groupevaplan", "sendauditurgemessage", 501L)));
    }
}
