/*
 * Reads, copies and deletes the attachment records of a bill panel, each found by one filter on
 * bill type, bill id as text and panel name. It also re-creates the files of an attachment field
 * as new bd_attachment records. Copying writes new bos_attachment rows that point at the target
 * bill and panel. Deleting runs the delete operation on the ids that were found.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Files of bill attachment panels (bos_attachment: fbilltype, finterid, fattachmentpanel) and of
 * attachment fields (rows pointing at bd_attachment).
 */
public class AttachmentUtil {

    /** The files of one panel of one bill, with the selected fields. */
    public static DynamicObjectCollection getAttachements(String entityName, Long billId, String panel, String selectFields) {
        // The filter builder takes a primitive long, so billId must not be null here.
        return QueryServiceHelper.query("bos_attachment", selectFields, panelFilter(entityName, billId, panel));
    }

    public static void copyAttachment(String srcEntity, long srcBillId, String srcPanel, String tgtEntity, long tgtBillId, String tgtPanel) {
        // This overload copies every file, even files the target panel already has.
        copyAttachment(srcEntity, srcBillId, srcPanel, tgtEntity, tgtBillId, tgtPanel, false);
    }

    /** Copies the files of a panel onto another bill's panel; skipExisting leaves out files it already has. */
    public static void copyAttachment(String srcEntity, long srcBillId, String srcPanel, String tgtEntity, long tgtBillId, String tgtPanel,
            boolean skipExisting) {
        // The set is filled only in skip mode; when it stays empty, every source file passes the
        // check below.
        Set<String> existing = new HashSet<>(16);
        if (skipExisting) {
            getAttachements(tgtEntity, tgtBillId, tgtPanel, "ffileid").forEach(r -> existing.add(r.getString("ffileid")));
        }
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject file : BusinessDataServiceHelper.load("bos_attachment", "id", panelFilter(srcEntity, srcBillId, srcPanel))) {
            if (existing.contains(file.getString("ffileid"))) {
                continue;
            }
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            copy.set("fbilltype", tgtEntity);
            copy.set("finterid", String.valueOf(tgtBillId));
            copy.set("fattachmentpanel", tgtPanel);
            copy.set("fattachmentname", file.getString("fattachmentname"));
            copy.set("ffileid", file.getString("ffileid"));
            copies.add(copy);
        }
        // Nothing is saved when the source panel is empty or every file was skipped.
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }

    /** Removes the files of one panel of one bill. */
    public static void deleteAttachements(String entityName, long billId, String panel) {
        // The query selects only id, which is all the delete operation needs.
        Object[] ids = getAttachements(entityName, billId, panel, "id").stream().map(r -> r.get("id")).toArray();
        // An empty panel skips the operation call entirely.
        if (ids.length > 0) {
            OperationServiceHelper.executeOperate("delete", "bos_attachment", ids);
        }
    }

    /** Uploads the source field's files again as new attachments of the target field. */
    public static void reUploadAtt(DynamicObjectCollection source, DynamicObjectCollection target) {
        for (DynamicObject row : source) {
            // Rows without a file reference are skipped.
            DynamicObject file = row.getDynamicObject("fbasedataid");
            if (file == null) {
                continue;
            }
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            copy.set("name", file.getString("name"));
            copy.set("url", file.getString("url"));
            // Each copy is saved before it is referenced, so the target row points at a stored
            // record with its own id.
            SaveServiceHelper.save(new DynamicObject[]{copy});
            // Rows are appended, and any rows the target already holds stay.
            target.addNew().set("fbasedataid", copy);
        }
    }

    private static QFilter[] panelFilter(String entityName, long billId, String panel) {
        // finterid holds the id as text, so the long is converted first; for example, bill 1001
        // matches "1001".
        return new QFilter[]{new QFilter("fbilltype", "=", entityName).and(new QFilter("finterid", "=", String.valueOf(billId)))
                .and(new QFilter("fattachmentpanel", "=", panel))};
    }
}
