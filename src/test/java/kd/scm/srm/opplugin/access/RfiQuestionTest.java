/*
 * Covers the audit of RFI issuing bills (srm_issuerfi) and the account checks run on it, the RFI
 * content rows pushed from certification applies, and the questionnaire-sending bill
 * (srm_sendquestion) through submit, audit and unsubmit. The class also defines param and find,
 * which AccessFlowTest imports statically. param edits one field of the SRM parameter record and
 * saves it. find returns the ids of records whose given field equals a value. Mails are checked
 * through the list of sent messages kept by MessageCenterServiceHelper.
 */
package kd.scm.srm.opplugin.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.common.util.ParamUtil;
import kd.scm.srm.opplugin.JobTestSupport;

/** RFI audit, its account checks, RFI content rows, and the questionnaire-sending bill. */
class RfiQuestionTest extends JobTestSupport {
    @BeforeEach
    void data() {
        load("access.json");
    }

    static void param(String field, Object value) {
        // Loads the parameter record of the SRM app and saves the changed field, so later
        // operations in the same test read the new value.
        DynamicObject param = ParamUtil.getParamRecord(ParamUtil.SRM_APPID);
        param.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    static DynamicObject[] find(String entity, String field, Object value) {
        // Loads only the id field of the matches; callers reload through get when they need any
        // other field.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    @Test
    void issueRfiAuditRegistersSuppliersAndMailsThem() {
        OperationResult result = run("srm_issuerfi", "audit", 11L, 12L);
        // The list of messages is passed as the failure text, so a refused audit shows why it
        // failed.
        assertTrue(result.isSuccess(), messages(result).toString());
        // 11's mail validity becomes seven days from today at 23:59:59, formatted as date then
        // time, while 12's reads the fixed date asserted below.
        assertEquals(LocalDate.now().plusDays(7) + " 23:59:59", String.format("%1$tF %1$tT", get("srm_issuerfi", 11L).getDate("mailvalidity")));
        assertEquals("2030-01-01", String.format("%tF", get("srm_issuerfi", 12L).getDate("mailvalidity")));
        assertEquals("C", get("srm_issuerfi", 12L).getString("billstatus"));
        DynamicObject[] regs = find("adm_supplierreg", "name", "甲公司");
        // Each supplier named on the audited RFIs gets exactly one registration record.
        assertEquals(1, regs.length);
        assertEquals(1, find("adm_supplierreg", "name", "乙公司").length);
        List<MessageInfo> mails = MessageCenterServiceHelper.getSentMessages();
        assertEquals(List.of("a@x.com"), mails.get(0).getReceivers());
        // The first mail has a single receiver, and its content holds both the RFI's subject text
        // and the id of the new registration.
        assertTrue(mails.get(0).getContent().contains("年度寻源") && mails.get(0).getContent().contains(regs[0].getPkValue().toString()));
        // The second mail instead mentions registration number 31.
        assertTrue(mails.get(1).getContent().contains("（注册号31）"));
    }

    @Test
    void blackUserValidatorRefusesTakenAccountsWhenSupplierVersionIsOn() {
        // Three refusals: a phone that is already registered, a phone with a pending registration
        // application, and an account that already exists among the sourcing experts.
        assertEquals(List.of("手机号“86-13900002222”已注册，不允许重复注册。"), messages(run("srm_issuerfi", "audit", 14L)));
        assertEquals(List.of("手机号“86-13900003333”存在待处理的注册资料申请，请确认。"), messages(run("srm_issuerfi", "audit", 15L)));
        assertEquals(List.of("此账号（86-13900005555）已在寻源专家资料中存在，无法注册成为供应商用户。"), messages(run("srm_issuerfi", "audit", 16L)));
        // one supplier user holds the phone and the parameter suppliercount is 1
        assertEquals(List.of("手机号“86-13900004444”已注册，不允许重复注册。"), messages(run("srm_issuerfi", "audit", 17L)));
        param("suppliercount", "2");
        // With suppliercount raised to 2, one existing supplier user on that phone no longer
        // blocks 17.
        assertTrue(run("srm_issuerfi", "audit", 17L).isSuccess());
        param("supplierversion", false);
        // With supplierversion off, none of the three account checks refuses, so all three audits
        // pass together.
        assertTrue(run("srm_issuerfi", "audit", 14L, 15L, 16L).isSuccess());
    }

    @Test
    void certificateToRfiTakesCandidateSetElseDefaultContentsBySeqNumber() {
        // 121's RFI takes its single row, required flag and description from the candidate set.
        // 122's RFI falls back to default contents ordered by seq number, giving 112 before 111,
        // and its first row is not required.
        assertTrue(run("srm_certificationapply", "pushandsave", 121L, 122L).isSuccess());
        DynamicObject withSet = BusinessDataServiceHelper.loadSingle(find("srm_issuerfi", "certifiapply", 121L)[0].getPkValue(), "srm_issuerfi");
        DynamicObjectCollection rows = withSet.getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals(111L, rows.get(0).getLong("rficontent.id"));
        assertTrue(rows.get(0).getBoolean("required"));
        assertEquals("扫描件", rows.get(0).getString("rfidesc"));
        rows = BusinessDataServiceHelper.loadSingle(find("srm_issuerfi", "certifiapply", 122L)[0].getPkValue(), "srm_issuerfi")
                .getDynamicObjectCollection("entryentity");
        assertEquals(List.of(112L, 111L), rows.stream().map(r -> r.getLong("rficontent.id")).toList());
        assertFalse(rows.get(0).getBoolean("required"));
    }

    @Test
    void sendQuestionSubmitPushesAuditSendsUnsubmitDeletes() {
        // Submit generates one questionnaire per row and writes each questionnaire's number back
        // into that row's questionno.
        assertTrue(run("srm_sendquestion", "submit", 641L).isSuccess());
        DynamicObjectCollection rows = get("srm_sendquestion", 641L).getDynamicObjectCollection("entryentity");
        // new numbers go past the stored QUESTIONS-000001, so each number finds one questionnaire
        DynamicObject[] numbered = find("adm_questions", "questionnumber", rows.get(0).getString("questionno"));
        assertEquals(1, numbered.length);
        DynamicObject q1 = get("adm_questions", numbered[0].getPkValue());
        // The questionnaire takes supplier 201, supplier user 51, status E and the bill's remark.
        assertEquals(201L, q1.getLong("questionsupplier.id"));
        assertEquals(51L, q1.getLong("supuser.id"));
        assertEquals("E", q1.getString("status"));
        assertEquals("年度考察", q1.getString("questionremark1"));
        // The attachment row copies qualification type 611 together with its template file.
        DynamicObject att = q1.getDynamicObjectCollection("attachentry").get(0);
        assertEquals(611L, att.getLong("qualificationtype.id"));
        assertEquals("模板.pdf", att.getDynamicObjectCollection("qualificationatt").get(0).getString("fbasedataid.name"));
        // The second row's questionnaire has no supplier user, so the reference id reads 0.
        assertEquals(0L, get("adm_questions", find("adm_questions", "questionnumber", rows.get(1).getString("questionno"))[0].getPkValue()).getLong("supuser.id"));

        // Auditing 641 and 642 sets status A on the questionnaires generated from 641 and on the
        // stored 651. Three messages are sent in total.
        assertTrue(run("srm_sendquestion", "audit", 641L, 642L).isSuccess());
        assertEquals("A", get("adm_questions", q1.getPkValue()).getString("status"));
        assertEquals("A", get("adm_questions", 651L).getString("status"));
        assertEquals(3, MessageCenterServiceHelper.getSentMessages().size());

        // Unsubmit leaves no adm_questions record at all, clears the questionno of the row, and
        // returns 642 to billstatus A.
        assertTrue(run("srm_sendquestion", "unsubmit", 641L, 642L).isSuccess());
        assertFalse(QueryServiceHelper.exists("adm_questions", new QFilter[0]));
        assertNull(get("srm_sendquestion", 641L).getDynamicObjectCollection("entryentity").get(0).getString("questionno"));
        assertEquals("A", get("srm_sendquestion", 642L).getString("billstatus"));
    }

    @Test
    void questionMaterialGroupValidatorReportsEveryMissingValue() {
        // One submit reports all four missing values, attachment rows before category rows and row
        // by row within each, rather than stopping at the first one.
        assertEquals(List.of("附件详情分录第1行，资质类型不能为空。", "品类资质详情分录第1行，品类不能为空。",
                "品类资质详情分录第2行，资质类型不能为空。", "品类资质详情分录第2行，物料不能为空。"), messages(run("adm_questions", "submit", 651L)));
    }
}
