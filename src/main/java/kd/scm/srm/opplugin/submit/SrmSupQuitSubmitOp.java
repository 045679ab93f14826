/*
 * Runs the submit flow for records that list orgs in entryentity.quitorg rows. SrmSupQuitValidator
 * checks the data first. Entities that pass have auditstatus set to the SUBMIT value just before
 * the transaction. After the transaction, audit information is recorded for each entity, but only
 * for the "submit" operation key.
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.opplugin.validator.SrmSupQuitValidator;

public class SrmSupQuitSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // supplier and org are loaded with their id and name, and checknodeids with its tag field,
        // so the validator and later events can read them.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("biztype");
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditstatus");

        fieldKeys.add("supplier");
        fieldKeys.add("supplier.id");
        fieldKeys.add("supplier.name");

        fieldKeys.add("org");
        fieldKeys.add("org.id");
        fieldKeys.add("org.name");

        fieldKeys.add("entryentity");
        //退出采购组织
        fieldKeys.add("entryentity.quitorg");

        //审批节点id和标识
        fieldKeys.add("checknodeids");
        fieldKeys.add("checknodeids_tag");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //事务开始前，将审核状态改为已提交
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

        for(ExtendedDataEntity extendedDataEntity : validExtDataEntities) {

            DynamicObject obj = extendedDataEntity.getDataEntity();
            obj.set("auditstatus", SrmSupplierStatusEnum.SUBMIT.getValue());
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        //记录日志
        String operationKey = e.getOperationKey();

        // For any other operation key this event does nothing beyond the base class.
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
        e.addValidator(new SrmSupQuitValidator());
    }

}
