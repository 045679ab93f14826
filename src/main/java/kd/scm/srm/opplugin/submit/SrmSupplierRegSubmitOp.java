/*
 * Runs the submit flow for a supplier record with aptitude, contact, bank, scope and stock-ratio
 * entries. It loads a wide set of header and entry fields and registers three validators. Entities
 * that pass all three have auditstatus set to the SUBMIT value just before the transaction starts.
 * Because validation runs before that step, the validators see the status the record had at
 * submission. After the transaction, audit information is recorded for each entity, but only when
 * the operation key is "submit".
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
import kd.scm.common.validator.SupplierCheckAuditOrgIsQuitOrgValidator;
import kd.scm.srm.opplugin.validator.SrmSupplierRegSubmitValidator;
import kd.scm.srm.opplugin.validator.SrmSupplierRegValidator;

public class SrmSupplierRegSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields come grouped by entry: aptitude name and dates, contacts with their default flag,
        // and bank accounts with currency, default flag and seq. Scope provinces and stock ratios
        // follow, plus header identity and contact fields.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("biztype");
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditstatus");
        fieldKeys.add("name");
        fieldKeys.add("societycreditcode");
        fieldKeys.add("phone");
        fieldKeys.add("linkman");
        fieldKeys.add("org");
        //币种
        fieldKeys.add("curr");

        //资质
        fieldKeys.add("entry_aptitude.aptitudename");
        fieldKeys.add("entry_aptitude.issuedate");
        fieldKeys.add("entry_aptitude.dateto");
        fieldKeys.add("entry_aptitude.checkdate");

        //联系人
        fieldKeys.add("entry_link.name1");
        fieldKeys.add("entry_link.mobile1");
        fieldKeys.add("entry_link.email1");
        fieldKeys.add("entry_link.isdefault_link");

        //银行账户
        fieldKeys.add("entry_bank.account");
        fieldKeys.add("entry_bank.accountname");
        fieldKeys.add("entry_bank.bank");
        fieldKeys.add("entry_bank.acccurr");
        fieldKeys.add("entry_bank.isdefault");
        fieldKeys.add("entry_bank.seq");
        fieldKeys.add("scopeentity");
        fieldKeys.add("scopeentity.province");

        fieldKeys.add("listeddate");

        fieldKeys.add("regdate");
        fieldKeys.add("regstockentry");
        fieldKeys.add("regstockentry.stockratio");
        fieldKeys.add("country");
        fieldKeys.add("dunsnumber");
        fieldKeys.add("idcard");
        fieldKeys.add("type");
        fieldKeys.add("newphone");
        fieldKeys.add("newemail");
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

        // Only the "submit" key triggers recording, and the loop writes audit information once per
        // data entity of the operation.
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
        // Validation is split over three validators registered in this order. An entity rejected
        // by any of them is left out of the valid list read in beforeExecuteOperationTransaction.
        e.addValidator(new SrmSupplierRegValidator());
        e.addValidator(new SrmSupplierRegSubmitValidator());
        e.addValidator(new SupplierCheckAuditOrgIsQuitOrgValidator());
    }

}
