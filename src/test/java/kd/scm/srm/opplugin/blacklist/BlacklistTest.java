/*
 * Drives the enterprise (srm_blackenterprise) and person (srm_blackperson) blacklist bills, plus
 * the blacklist check in RFI audit, on records from blacklist.json. Auditing an add bill turns its
 * related-enterprise and related-person rows into bills of their own, linked by sourceid, and
 * disables the matching suppliers and supplier users. Release pushes a release bill of blacktype
 * 2, linked by sourceblackbillid; auditing that bill moves its source to E. Statuses seen here: A
 * before submit, B submitted, C effective, E released.
 */
package kd.scm.srm.opplugin.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.eas.EasService;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.srm.opplugin.JobTestSupport;

/** The enterprise and person blacklist bills: submit checks, audit, release, and the RFI account check. */
class BlacklistTest extends JobTestSupport {
    @BeforeEach
    void data() {
        load("blacklist.json");
    }

    private static String status(String entity, long id) {
        // Reloads the whole record just to read its auditstatus.
        return get(entity, id).getString("auditstatus");
    }

    private static DynamicObject[] bySource(String entity, String field, Object value) {
        // Loads only the ids of the bills whose given field equals the value; sourceblackbillid is
        // matched with a string id.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter(field, "=", value).toArray());
    }

    @Test
    void enterpriseAuditBlacklistsRelatedRowsAndDisablesSuppliers() {
        // Counts the EAS calls made before the audit, so only the calls the audit adds are
        // checked.
        int eas = EasService.getReceived().size();
        OperationResult result = run("srm_blackenterprise", "audit", 101L, 102L);
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("C", status("srm_blackenterprise", 101));
        assertEquals("C", status("srm_blackenterprise", 102));
        DynamicObject[] enterprises = bySource("srm_blackenterprise", "sourceid", 101L);
        DynamicObject[] persons = bySource("srm_blackperson", "sourceid", 101L);
        // Bill 101 has one related enterprise and one related person. Each becomes its own bill,
        // already at C, with the name or phone copied from the row.
        assertEquals(1, enterprises.length);
        assertEquals(1, persons.length);
        assertEquals("Beta", enterprises[0].getString("name"));
        assertEquals("C", enterprises[0].getString("auditstatus"));
        assertEquals("86-13900001111", persons[0].getString("phone"));
        assertEquals("C", persons[0].getString("auditstatus"));
        // the generated rows' own audit adds nothing more
        assertEquals(0, bySource("srm_blackenterprise", "sourceid", enterprises[0].getPkValue()).length);
        // The audit sets enable to 0 on SRM supplier 21, master data supplier 12 and supplier user
        // 41.
        assertEquals("0", get("srm_supplier", 21).getString("enable"));
        assertEquals("0", get("bd_supplier", 12).getString("enable"));
        assertEquals("0", get("pur_supuser", 41).getString("enable"));
        // The audit adds two EAS calls, and the first of them is supplier/disable.
        assertEquals(eas + 2, EasService.getReceived().size());
        assertEquals("supplier/disable", EasService.getReceived().get(eas)[0]);
    }

    @Test
    void auditOfReleaseBillReleasesItsSource() {
        OperationResult result = run("srm_blackenterprise", "audit", 104L, 107L);
        assertTrue(result.isSuccess());
        // Auditing release bills 104 and 107 moves both bills and 104's source 103 to E. No
        // related bills are generated from 104.
        assertEquals("E", status("srm_blackenterprise", 103));
        assertEquals("E", status("srm_blackenterprise", 104));
        assertEquals("E", status("srm_blackenterprise", 107));
        assertEquals(0, bySource("srm_blackenterprise", "sourceid", 104L).length);
    }

    @Test
    void enterpriseSubmitRefusesBlacklistedAndRepeatedEnterprises() {
        OperationResult result = run("srm_blackenterprise", "submit", 105L, 106L);
        // 106 is submitted and 105 stays at A. The five refusals arrive in the order the checks
        // run: main name, related enterprise rows, related person rows, then the required credit
        // code.
        assertEquals(List.of(106L), result.getSuccessPkIds());
        assertEquals("B", status("srm_blackenterprise", 106));
        assertEquals("A", status("srm_blackenterprise", 105));
        assertEquals(List.of("企业名称\"Old\"已被拉黑。", "关联企业分录：第1行统一信用代码“91O”已被拉黑。", "关联企业分录：第2行企业名称重复。",
                "关联人员分录：第1行身份证号码“P3”已被拉黑。", "请按要求填写：统一信用代码"), messages(result));
    }

    @Test
    void personAuditDisablesMatchingSupplierUsers() {
        // Auditing 201 and 205 disables supplier users 41 and 42, whose accounts match the
        // persons' contacts.
        assertTrue(run("srm_blackperson", "audit", 201L, 205L).isSuccess());
        assertEquals("C", status("srm_blackperson", 201));
        assertEquals("0", get("pur_supuser", 41).getString("enable"));
        assertEquals("0", get("pur_supuser", 42).getString("enable"));
        // a phone without its area part matches no user; a release bill ends its source
        assertTrue(run("srm_blackperson", "audit", 204L, 207L).isSuccess());
        assertEquals("C", status("srm_blackperson", 204));
        assertEquals("1", get("pur_supuser", 43).getString("enable"));
        assertEquals("E", status("srm_blackperson", 202));
        assertEquals("E", status("srm_blackperson", 207));
    }

    @Test
    void personSubmitRefusesBlacklistedAndRepeatedPersons() {
        OperationResult result = run("srm_blackperson", "submit", 203L, 206L);
        // 206's related enterprise has no credit code, nor has the blacklisted enterprise 110
        assertEquals(List.of(206L), result.getSuccessPkIds());
        assertEquals("A", status("srm_blackperson", 203));
        // 203 is refused for its phone, a related enterprise name, a repeated ID number and a
        // related person's email.
        assertEquals(List.of("手机号“86-13600000000”已被拉黑。", "关联企业分录：第1行企业名称“Old”已被拉黑。", "关联人员分录：第1行身份证号重复。",
                "关联人员分录：第2行邮箱“z@x.com”已被拉黑。"), messages(result));
    }

    @Test
    void releasePushesReleaseBillsWhoseAuditEndsTheBlacklist() {
        // Releasing 108 and 109 pushes exactly one release bill for each of them.
        assertTrue(run("srm_blackenterprise", "release", 108L, 109L).isSuccess());
        DynamicObject[] released = bySource("srm_blackenterprise", "sourceblackbillid", "108");
        assertEquals(1, released.length);
        assertEquals(1, bySource("srm_blackenterprise", "sourceblackbillid", "109").length);
        DynamicObject bill = released[0];
        assertEquals("2", bill.getString("blacktype"));
        assertEquals("Old2", bill.getString("name"));
        // The pushed release bill must pass submit and then audit before source 108 reaches E.
        assertTrue(run("srm_blackenterprise", "submit", bill.getPkValue()).isSuccess());
        assertTrue(run("srm_blackenterprise", "audit", bill.getPkValue()).isSuccess());
        assertEquals("E", status("srm_blackenterprise", 108));
        // A second release of 108 is refused because 108 has already been released.
        assertEquals(List.of("当前黑名单状态已被解除。"), messages(run("srm_blackenterprise", "release", 108L)));
        // the person bill has its own release rule
        run("srm_blackperson", "audit", 201L);
        assertTrue(run("srm_blackperson", "release", 201L).isSuccess());
        assertEquals(1, bySource("srm_blackperson", "sourceblackbillid", "201").length);
    }

    @Test
    void releaseRefusesBillsNotEffectiveOrAlreadyReleased() {
        OperationResult result = run("srm_blackenterprise", "release", 101L, 103L, 104L);
        assertFalse(result.isSuccess());
        // There are three refusals: one bill is not an effective add bill, one already has a
        // release bill, and one is not an add bill.
        assertEquals(List.of("操作类型为“加入黑名单”且黑名单状态为“已生效”的黑名单数据，才能进行解除操作。", "当前黑名单已生成对应的解除单，无法再次生成。",
                "请选择类型为“加入黑名单”的数据进行解除。"), messages(result));
        // The refused release makes no new bill, so only two bills of blacktype 2 exist
        // afterwards.
        assertEquals(2, bySource("srm_blackenterprise", "blacktype", "2").length);
    }

    @Test
    void rfiAuditRefusesAccountsOnEffectivePersonBlacklist() {
        OperationResult result = run("srm_issuerfi", "audit", 301L, 302L, 303L);
        // 303 passes. The other two are refused, one for a phone and one for an email on an
        // effective person blacklist.
        assertEquals(List.of(303L), result.getSuccessPkIds());
        assertEquals(List.of("手机号“86-13600000000”已列入人员黑名单。", "邮箱“z@x.com”已列入人员黑名单。"), messages(result));
        // once released (status E) the person no longer blocks the RFI
        run("srm_blackperson", "audit", 207L);
        // The result of 207's audit is not checked; the retried audit of 301 is what shows the
        // release took effect.
        assertEquals(List.of(301L), run("srm_issuerfi", "audit", 301L).getSuccessPkIds());
    }
}
