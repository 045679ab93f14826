/*
 * Runs the submit flow for records that carry an entryentity with category and material columns.
 * It lists the fields to load, registers SrmSupApproveValidator, and sets auditstatus to the
 * SUBMIT value at the start of the transaction. After the transaction it records audit information
 * for each entity. The status change applies to every entity given to beginOperationTransaction,
 * while audit recording happens only when the operation key is exactly "submit".
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.opplugin.validator.SrmSupApproveValidator;

public class SrmSupApproveSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Header fields plus entryentity and five of its columns are loaded so that later events
        // and the validator can read them.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("biztype");
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditstatus");

        fieldKeys.add("supplier");
        fieldKeys.add("org");

        fieldKeys.add("aptitudeno");

        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.category");
        fieldKeys.add("entryentity.material");
        fieldKeys.add("entryentity.sampleno");
        fieldKeys.add("entryentity.tryno");
        fieldKeys.add("entryentity.categorystatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only delegates to the base class; nothing is changed before the transaction.
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject obj : dataEntities) {
            // Every entity handed to the transaction gets the SUBMIT status value, whatever status
            // it had before.
            obj.set("auditstatus", SrmSupplierStatusEnum.SUBMIT.getValue());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        //记录日志
        String operationKey = e.getOperationKey();

        // The key check limits audit recording to "submit" when this plugin is bound to other
        // operations as well.
        if(StringUtils.equals(operationKey, "submit")) {
            DynamicObject[] objs = e.getDataEntities();

            for(DynamicObject obj : objs) {
                //记录提交人
                SrmCommonUtil.recordAuditInfo(obj);
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmSupApproveValidator());
    }

}
