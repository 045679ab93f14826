/*
 * Covers the supplier registration bill and its users against the records of registration.json. It
 * tests save with its duplicate checks, submit, audit with the data-handle task it runs, unaudit,
 * user save and unaudit, the push to master-data suppliers, and the RFI-to-registration
 * conversion. Most tests run an operation by id, then compare the returned messages and the
 * reloaded fields. lifeCycleOn saves a system parameter that turns on supplier life-cycle
 * management, and later steps in the same test run under it. saveNew builds a registration with
 * only a name and an org and saves it through the save operation.
 */
package kd.scm.srm.opplugin.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.common.util.ParamUtil;
import kd.scm.srm.opplugin.JobTestSupport;
import kd.scm.srm.opplugin.botp.SrmRFIToRegSupplierOp;

/** Supplier registration: save, submit, audit with its data-handle task, unaudit, users, conversions. */
class RegistrationTest extends JobTestSupport {
    private static final String REG = "srm_supplierreg";

    @BeforeEach
    void data() {
        load("registration.json");
    }

    private static DynamicObject[] find(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter(field, "=", value).toArray());
    }

    /**
     * Saved directly with SaveServiceHelper rather than through an operation, so no operation
     * checks run on the parameter record itself.
     */
    private static void lifeCycleOn() {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("srm_sysparam");
        param.set("appid", ParamUtil.SRM_APPID);
        param.set("suplifecycle", true);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    /**
     * A bill made with newDynamicObject has no loaded id, so the save operation stores it as a new
     * registration.
     */
    private static OperationResult saveNew(String name, long org) {
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject(REG);
        reg.set("name", name);
        reg.set("org", org);
        return OperationServiceHelper.executeOperate("save", REG, new DynamicObject[]{reg}, OperateOption.create());
    }

    @Test
    void saveStoresNewRegistrationAndRefusesDuplicateContactOrOrg() {
        OperationResult result = saveNew("中原电气有限公司", 100L);
        // The failure messages serve as the assertion text, so a failing save shows why it failed.
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals(100L, find(REG, "name", "中原电气有限公司")[0].getLong("org_id"));

        // Bill 1005 fails three checks at once: the mail format, a name already present in master
        // data, and a contact mobile that belongs to an internal user. The messages come back in
        // that order.
        result = run(REG, "save", 1005L);
        assertEquals(List.of("邮箱格式不正确。", "供应商东方重工有限公司已于主数据供应商中存在。", "联系人分录第1行手机号为内部人员手机号。"),
                messages(result));

        // under life-cycle management a known supplier may register only for an org it has quit
        lifeCycleOn();
        assertEquals(List.of("供应商北联钢铁已存在，申请组织华东采购中心不是其已退出或失效的组织，无法注册。"),
                messages(saveNew("北联钢铁", 100L)));
    }

    @Test
    void submitMarksSubmittedAndRecordsSubmitter() {
        // Submitting sets both auditstatus and status to B and writes an audit-info record for
        // each bill.
        OperationResult result = run(REG, "submit", 1003L, 1004L);
        assertTrue(result.isSuccess(), messages(result).toString());
        for (long id : new long[]{1003L, 1004L}) {
            assertEquals("B", get(REG, id).getString("auditstatus"));
            assertEquals("B", get(REG, id).getString("status"));
            assertEquals("B", find("srm_auditinfo", "billid", id)[0].getString("auditstatus"));
        }
        // Bill 1005 fails four checks, the first reported being the single-default-contact rule,
        // and the bill stays at A.
        result = run(REG, "submit", 1005L);
        assertFalse(result.isSuccess());
        assertEquals("联系人只能有一个默认联系人。", messages(result).get(0));
        assertEquals(4, messages(result).size());
        assertEquals("A", get(REG, 1005L).getString("auditstatus"));
    }

    @Test
    void auditRunsTheTaskOfItsOriginAndWritesTheResult() {
        OperationResult result = run(REG, "audit", 1001L, 1002L, 1003L, 1006L);
        // Bill 1003 is not in submitted state, so it alone is refused and the three other bills
        // succeed.
        assertEquals(List.of(1001L, 1002L, 1006L), result.getSuccessPkIds());
        assertEquals(List.of("注册资料西部机械有限公司不是已提交状态，不能审核。"), messages(result));

        // origin "1", toexam ticked, target status B
        DynamicObject reg = get(REG, 1001L);
        // Bill 1001 reaches status C, auditstatus Z, supplier status 2 and control strategy 1, and
        // its phone becomes the new account phone.
        assertEquals("执行成功。", reg.getString("executeresult"));
        assertEquals("C", reg.getString("status"));
        assertEquals("Z", reg.getString("auditstatus"));
        assertEquals("2", reg.getString("supplier_status"));
        assertEquals("1", reg.getString("ctrlstrategy"));
        assertEquals(1L, reg.getLong("auditor_id"));
        assertEquals("13800000001", reg.getString("newphone"));
        assertEquals(1, reg.getDynamicObjectCollection("attachentry").size());
        // Its origin yields exactly one aptitude exam under org 100, one assignment record, and a
        // supplier user with that phone.
        DynamicObject[] exams = find("srm_aptitudeexam", "supplier", 1001L);
        assertEquals(1, exams.length);
        assertEquals(100L, exams[0].getLong("org_id"));
        assertEquals(1, find("bd_assign", "dataid", 1001L).length);
        DynamicObject user = find("srm_user", "supplierregid", 1001L)[0];
        assertEquals("13800000001", user.getString("user.phone"));
        assertEquals("Z", find("srm_auditinfo", "billid", 1001L)[0].getString("auditstatus"));

        // other origin: no exam, mail account, potential supplier
        reg = get(REG, 1002L);
        // Bill 1002 gets audit status C, supplier status 1 and strategy 5. It also gets a mail
        // account and no aptitude exam.
        assertEquals("执行成功。", reg.getString("executeresult"));
        assertEquals("C", reg.getString("auditstatus"));
        assertEquals("1", reg.getString("supplier_status"));
        assertEquals("5", reg.getString("ctrlstrategy"));
        assertEquals("buyer@nfcl.com", reg.getString("newemail"));
        assertEquals(0, find("srm_aptitudeexam", "supplier", 1002L).length);
        assertEquals("buyer@nfcl.com", find("srm_user", "supplierregid", 1002L)[0].getString("user.email"));

        // no account: the user action fails, its message is the result, the bill stays submitted
        reg = get(REG, 1006L);
        // The task's failure message becomes executeresult, and the bill keeps status B.
        assertEquals("注册资料不存在或未填写手机、邮箱，不能创建供应商用户。", reg.getString("executeresult"));
        assertEquals("B", reg.getString("status"));

        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        // Three messages are expected: the first goes to the supplier's mail, then two carry biz
        // data ids 1001 and 1002, in that order.
        assertEquals(3, sent.size());
        assertEquals(List.of("sales@hdez.com"), sent.get(0).getReceivers());
        assertEquals(List.of(1001L, 1002L), List.of(sent.get(1).getBizDataId(), sent.get(2).getBizDataId()));
    }

    @Test
    void auditRunsTheFirstTaskWhenTheSecondIsNotSetUp() {
        // With data setting 502 removed, the audit still succeeds and the first task alone writes
        // the success result.
        Store.delete("pbd_srmdatasetting", 502L);
        OperationResult result = run(REG, "audit", 1001L);
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("执行成功。", get(REG, 1001L).getString("executeresult"));
    }

    @Test
    void unauditRefusedWhileReferencedOrUnderLifeCycle() {
        // Bills 1008 and 1010 are sent back, and 1008 returns to status A.
        OperationResult result = run(REG, "unaudit", 1008L, 1010L);
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("A", get(REG, 1008L).getString("status"));

        // Bill 1007 is referenced by an aptitude exam and 1009 by a blacklist entry, so both are
        // refused and 1007 stays at C.
        result = run(REG, "unaudit", 1007L, 1009L);
        assertEquals(List.of("该协同供应商已在资质审查上存在引用，不允许退回修改。", "该主数据供应商已在企业黑名单上存在引用，不允许退回修改。"),
                messages(result));
        assertEquals("C", get(REG, 1007L).getString("status"));

        lifeCycleOn();
        // With life-cycle management on, the refusal for 1007 becomes the approved-bill message
        // instead of the reference message.
        assertEquals(List.of("注册资料已审批通过，无法执行此操作。"), messages(run(REG, "unaudit", 1007L)));
    }

    @Test
    void userUnauditDeletesRegistrationUnlessOneIsSubmitted() {
        // Unauditing users 2002 and 2003 deletes their registrations 3002 and 3003.
        OperationResult result = run("srm_user", "unaudit", 2002L, 2003L);
        assertTrue(result.isSuccess(), messages(result).toString());
        assertNull(get("adm_supplierreg", 3002L));
        assertNull(get("adm_supplierreg", 3003L));

        result = run("srm_user", "unaudit", 2001L);
        // User 2001 has a submitted registration, so the unaudit is refused and registration 3001
        // stays.
        assertEquals(List.of("该用户已有提交的注册资料审批流程：REG-1002，不允许反审核，请先删除下游单据。"), messages(result));
        assertNotNull(get("adm_supplierreg", 3001L));
    }

    @Test
    void userSaveChecksPhoneFormat() {
        assertTrue(run("srm_user", "save", 2002L, 2003L).isSuccess());
        // A number that parses but is invalid is refused with the account-field message.
        assertEquals(List.of("账号（手机号/邮箱）：+86-12345 is not a valid phone number"), messages(run("srm_user", "save", 2004L)));
        // a number that does not parse stops the whole save
        OperationResult result = run("srm_user", "save", 2002L, 2005L);
        // One unparseable number leaves no user saved, not even 2002, which saved alone above. The
        // message starts with the raw number.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(messages(result).get(0).startsWith("+999-123: "));
    }

    @Test
    void pushToMasterDataTakesControlStrategyOfCreateOrg() {
        OperationResult result = run(REG, "pushbdsupplier", 1001L, 1002L);
        assertTrue(result.isSuccess(), messages(result).toString());
        // Each master-data supplier takes the control strategy of its create org: 2 for the first
        // bill, 5 for the second.
        assertEquals("2", find("bd_supplier", "name", "华东电子有限公司")[0].getString("ctrlstrategy"));
        assertEquals("5", find("bd_supplier", "name", "南方材料有限公司")[0].getString("ctrlstrategy"));
    }

    @Test
    void rfiPushesRegistrationsWithPhoneInItsSourceQuery() {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("srm_issuerfi");
        args.setTargetEntityNumber("adm_supplierreg");
        args.setSelectedRows(List.of(new ListSelectedRow(8001L), new ListSelectedRow(8002L)));
        // Pushes RFI rows 8001 and 8002 to registrations and saves them in one conversion.
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject reg = find("adm_supplierreg", "name", "东海贸易有限公司")[0];
        // The conversion carries the mail and org 100 over, and the second RFI row yields exactly
        // one registration.
        assertEquals("wang@dhmy.com", reg.getString("email"));
        assertEquals(100L, reg.getLong("org_id"));
        assertEquals(1, find("adm_supplierreg", "name", "西湖包装有限公司").length);

        List<String> fields = new ArrayList<>(List.of("id"));
        // Calls the plugin's query hook directly: it appends phone after the existing id field.
        new SrmRFIToRegSupplierOp().afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(fields));
        assertEquals(List.of("id", "phone"), fields);
    }
}
