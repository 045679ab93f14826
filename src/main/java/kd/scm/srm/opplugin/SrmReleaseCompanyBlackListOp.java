/*
 * Ends a company's blacklisting by converting each selected bill into a new bill of the same
 * entity and saving that result. The validator registered in onAddValidators screens the bills
 * first. Then, inside the transaction, the bills' primary keys go to a BOTP push whose source and
 * target entity are both this bill's entity. A failed push aborts with the collected conversion
 * messages. Otherwise the generated bills are loaded with their reference data and saved through
 * the "savedata" operation, with validation, rights and data-permission checks switched off.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.srm.opplugin.validator.SrmReleaseCompanyBlackListValidator;

public class SrmReleaseCompanyBlackListOp extends AbstractOperationServicePlugIn {
    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("description");
        e.getFieldKeys().add("remark");
        e.getFieldKeys().add("isblacklist");
        e.getFieldKeys().add("auditopinion");
        e.getFieldKeys().add("blacklistdeadline");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("blacktype");
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("bdsupplier");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        PushArgs pushArgs = new PushArgs();
        String billEntityName = billEntityType.getName();
        pushArgs.setSourceEntityNumber(billEntityName);
        pushArgs.setTargetEntityNumber(billEntityName);
        // The conversion report is needed because the failure path below reads a fail message from
        // each bill report.
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRowList = new ArrayList<>(10);
        // Each bill becomes one selected row, identified only by its primary key. The push reloads
        // the source data itself.
        for (DynamicObject data : dataEntities) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(data.getPkValue());
            selectedRowList.add(row);
        }
        pushArgs.setSelectedRows(selectedRowList);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntityName);
        // This provider only delegates to BusinessDataServiceHelper.loadRefence. It is used both
        // to load the target objects and to release the conversion result.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
            }
        };
        // The error text joins every bill report's fail message in report order. If all of them
        // are empty, a localized generic BOTP error is used, so the thrown exception never has a
        // blank message.
        if (!result.isSuccess()) {
            StringBuilder message = new StringBuilder();
            result.getBillReports().forEach(row -> message.append(row.getFailMessage()));
            if (message.length() == 0) {
                message.append(ResManager.loadKDString("botp出现异常。", "SrmReleaseCompanyBlackListOp_0", "scm-srm-opplugin", new Object[0]));
            }
            throw new KDBizException(message.toString());
        }
        List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
        // The conversion result is released only after the target objects have been read out of
        // it.
        result.release(refDataProvider, mainType);
        OperateOption option = OperateOption.create();
        // These three variables make the nested save skip validation, rights checks and
        // data-permission checks. The validator added for this operation has already run on the
        // source bills.
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
        // The converted bills are saved under the same entity name. A partial failure is handled
        // below, after this call returns.
        OperationResult operationResult = OperationServiceHelper.executeOperate("savedata", billEntityName, targetData.toArray(new DynamicObject[targetData.size()]), option);
        // A failed save is logged with the ids that did succeed, then fails the operation with its
        // errors.
        if (!operationResult.isSuccess()) {
            log.info("部分解除黑名单成功：" + operationResult.getSuccessPkIds());
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SrmReleaseCompanyBlackListValidator());
    }

    private DynamicObject newDynamicObject(String pushtype) {
        return BusinessDataServiceHelper.newDynamicObject(pushtype);
    }
}
