/*
 * Checks the supplier change bill on supplierchange.json. Confirmation writes the changed values
 * into the SRM supplier, the master-data supplier and its group detail, the business partner, the
 * supplier users and the attachments. Submit runs its checks, including the change filters. One
 * test loads a confirm parameter so that master bank rows are matched on a configured field.
 */
package kd.scm.srm.opplugin.supplierchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.opplugin.JobTestSupport;

/** The supplier change bill: its submit checks and its confirmation. */
class SupplierChangeTest extends JobTestSupport {
    @BeforeEach
    void data() {
        load("supplierchange.json");
    }

    @Test
    void confirmAppliesChangesToSupplierMasterDataPartnerAndUsers() {
        // Bills 1, 2 and 7 are confirmed, while bill 3 is expected to keep a null confirmation
        // status.
        OperationResult result = run("srm_supchange", "confirm", 1L, 2L, 3L, 7L, "opinion=同意");
        assertTrue(result.isSuccess());
        DynamicObject sup = get("srm_supplier", 1L);
        assertEquals("New Co", sup.getString("name"));
        assertEquals("新公司", sup.getString("simplename"));
        // The date is compared through %tF, the yyyy-MM-dd form, so the time of day does not
        // matter.
        assertEquals("2024-05-01", String.format("%tF", sup.getDate("regdate")));
        assertTrue(sup.getBoolean("istaxpayer"));
        // The multi-valued province field holds two entries after the change.
        assertEquals(2, sup.getDynamicObjectCollection("province").size());
        assertEquals(502L, sup.getLong("group.id"));
        assertEquals("8", sup.getString("type"));
        assertEquals("/img/new.png", sup.getString("logo"));
        assertEquals("13900000002", sup.getString("phone"));
        assertEquals("Zhao", sup.getString("linkman"));
        assertEquals("New Co", sup.getDynamicObjectCollection("entry_bank").get(0).getString("accountname"));
        DynamicObjectCollection links = sup.getDynamicObjectCollection("entry_link");
        assertEquals("Li", links.get(1).getString("name1"));
        assertEquals("13900000003", links.get(1).getString("mobile1"));
        assertEquals(701L, sup.getDynamicObjectCollection("entry_aptitude").get(0)
                .getDynamicObjectCollection("attachmentfield").get(0).getLong("fbasedataid.id"));

        // The master-data supplier gets the same name, group and provinces, along with type 2 and
        // status C.
        DynamicObject bd = get("bd_supplier", 1L);
        assertEquals("New Co", bd.getString("name"));
        assertEquals("2", bd.getString("type"));
        assertEquals(502L, bd.getLong("group.id"));
        assertEquals(2, bd.getDynamicObjectCollection("province").size());
        assertNotNull(bd.getDate("regdate"));
        assertEquals("C", bd.getString("status"));
        assertEquals("New Co", bd.getDynamicObjectCollection("entry_bank").get(0).getString("accountname"));
        // The new contact becomes the only default: row 1 is default and row 0 is not.
        DynamicObjectCollection men = bd.getDynamicObjectCollection("entry_linkman");
        assertEquals(2, men.size());
        assertEquals("Li", men.get(1).getString("contactperson"));
        assertEquals("13900000003", men.get(1).getString("phone"));
        assertTrue(men.get(1).getBoolean("isdefault_linkman"));
        assertFalse(men.get(0).getBoolean("isdefault_linkman"));
        assertEquals(502L, bd.getDynamicObjectCollection("entry_groupstandard").get(0).getLong("groupid.id"));
        // The group detail record follows the new group as well.
        assertEquals(502L, get("bd_suppliergroupdetail", 901L).getLong("group.id"));
        assertEquals("New Co", get("bd_bizpartner", 1L).getString("name"));
        assertEquals("新公司", get("bd_bizpartner", 1L).getString("simplename"));

        DynamicObject bill = get("srm_supchange", 1L);
        // The bill records confirmation B, the opinion passed as an option, confirming user 1 and
        // a date.
        assertEquals("B", bill.getString("cfmstatus"));
        assertEquals("同意", bill.getString("cfmopinion"));
        assertEquals(1L, bill.getLong("cfm.id"));
        assertNotNull(bill.getDate("cfmdate"));
        assertEquals("B", get("srm_supchange", 2L).getString("cfmstatus"));
        assertNull(get("srm_supchange", 3L).getString("cfmstatus"));
        // The user's enterprise name follows the changed supplier name.
        assertEquals("New Co", get("srm_user", 1L).getString("enterprise"));
        // the partner's user follows the new phone and keeps the supplier's mail
        DynamicObject supUser = get("pur_supuser", 1L);
        assertEquals("86-13900000002", supUser.getString("phone"));
        assertEquals("wang@old.com", supUser.getString("email"));
        // Only the new file remains attached to srm_supplier bills.
        List<String> files = QueryServiceHelper.query("bos_attachment", "ffileid", new QFilter("fbilltype", "=", "srm_supplier")
                .toArray()).stream().map(r -> r.getString("ffileid")).toList();
        assertEquals(List.of("f-new"), files);
        // bill 7 adds a contact at the same seq for the other supplier
        links = get("srm_supplier", 2L).getDynamicObjectCollection("entry_link");
        assertEquals(2, links.size());
        assertEquals("Zhou", links.get(1).getString("name1"));
        assertEquals("13700000002", get("bd_supplier", 2L).getDynamicObjectCollection("entry_linkman").get(1).getString("phone"));
    }

    @Test
    void confirmFindsRowsBySeqAndMasterRowsByOldOrConfiguredKeys() {
        // Loads an enabled confirm parameter that maps entry_bank.accountname to the master field
        // of the same name, so master bank rows are matched on it.
        Store.loadRecords(Map.of("pbd_supchgcfmparam", List.of(Map.of("id", 1, "enable", "1", "srmentryentity",
                List.of(Map.of("entryname", "entry_bank", "field", "accountname", "bdfield", "accountname"))))));
        assertTrue(run("srm_supchange", "confirm", 6L).isSuccess());
        DynamicObject sup = get("srm_supplier", 1L);
        // SRM supplier rows are found by seq, and the bank entry gains a row, ending with two.
        assertEquals("13900000009", sup.getDynamicObjectCollection("entry_link").get(0).getString("mobile1"));
        assertEquals(2, sup.getDynamicObjectCollection("entry_bank").size());
        DynamicObject bd = get("bd_supplier", 1L);
        // the master contact is found by the old mobile, the master bank row by the configured account name
        assertEquals("13900000009", bd.getDynamicObjectCollection("entry_linkman").get(0).getString("phone"));
        DynamicObjectCollection banks = bd.getDynamicObjectCollection("entry_bank");
        // The master bank entry keeps a single row, updated with the new account.
        assertEquals(1, banks.size());
        assertEquals("6222009", banks.get(0).getString("bankaccount"));
    }

    @Test
    void submitRefusesABillWithNoRowsNorAttachmentsOrThatAFilterRefuses() {
        // the test extension refuses bills 8 and 9 of the disabled supplier; the default after it passes them
        OperationResult result = run("srm_supchange", "submit", 1L, 4L, 5L, 8L, 9L);
        // Bill 4 has no rows or attachments. Bills 8 and 9 are refused by the disabled-supplier
        // filter with its message.
        assertEquals(List.of(1L, 5L), result.getSuccessPkIds());
        assertEquals(List.of("变更单的分录不能为空或变更后的附件内容不能为空。", "供应商已停用。", "供应商已停用。"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList());
    }
}
