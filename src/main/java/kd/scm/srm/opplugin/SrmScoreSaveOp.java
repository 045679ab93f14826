/*
 * After a score bill is saved, copies the attachment panel of the srm_evaplan bill named by its
 * taskbillid into the saved srm_score bill's attachment panel.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.common.util.AttachmentUtil;

public class SrmScoreSaveOp extends AbstractOperationServicePlugIn {


    /**
     * taskbillid is loaded because the copy step reads it. The other fields are only added to the
     * loaded set.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("name");
        fieldKeys.add("creditno");
        fieldKeys.add("status");
        fieldKeys.add("taskbillid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();

        for (DynamicObject obj : objs) {
            Long id = (Long) obj.getPkValue();
            Long taskBillId = obj.getLong("taskbillid");

            // A task-bill id of 0 means no linked plan, and that bill gets no attachment copy.
            if (null != taskBillId && 0L != taskBillId) {
                AttachmentUtil.copyAttachment("srm_evaplan", taskBillId, "attachmentpanel",
                        "srm_score", id, "attachmentpanel");
            }

        }
    }

}
