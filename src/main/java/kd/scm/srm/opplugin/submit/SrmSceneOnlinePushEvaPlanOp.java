/*
 * Pushes one srm_sceneexam record into a new srm_evaplan_batch bill, releases that bill, and then
 * saves the source record with new status values. endOperationTransaction handles only the first
 * data entity and calls createEvaplanAndPushScore. That method converts the record through the
 * conversion service, loads the saved target bill, copies its bill number and id back onto the
 * source entity, sets the bill's status fields and runs a "pushandsave" operation on it. Failures
 * come back in a map keyed "succed" and "message". The caller turns a failure into a
 * KDBizException; otherwise it writes auditstatus and scenescore and runs a nested "save" on the
 * source record.
 */
package kd.scm.srm.opplugin.submit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.srm.opplugin.validator.SrmSceneOnlinePushEvaPlanValidator;

public class SrmSceneOnlinePushEvaPlanOp extends AbstractOperationServicePlugIn {

    /**
     * Logger used only on the two failure paths of createEvaplanAndPushScore, where it writes the
     * service message together with the whole result.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //评审指标明细
        e.getFieldKeys().add("indexentryentity.index");
        e.getFieldKeys().add("indexentryentity.weight");
        e.getFieldKeys().add("indexentryentity.indexnote");
        //评分人
        e.getFieldKeys().add("scorerentryentity.indexclass");
        e.getFieldKeys().add("scorerentryentity.scorer");
        e.getFieldKeys().add("scorerentryentity.scorerweight");
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("scenescore");
        e.getFieldKeys().add("scoredetailentryentity");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SrmSceneOnlinePushEvaPlanValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // An empty batch does nothing. With several entities, only infos[0] is pushed and given
        // new status values, although the whole array is handed to the save at the end.
        if (infos.length > 0) {
            DynamicObject info = infos[0];
            Map<String, Object> result = createEvaplanAndPushScore(info);
            //如果下推评估计划失败，则报错退出
            if (!(Boolean)result.get("succed")) {
                throw new KDBizException(result.get("message").toString());
            }
            // Three option variables are set to the string "true" for the nested save below, and a
            // copy of the option object is passed.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
            //回写状态
            info.set("auditstatus", "E");
            info.set("scenescore", null);
            //保存
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "srm_sceneexam", infos, option.copy());
            // All error and validation messages of the save are joined into the exception text, so
            // a failed save also fails this operation.
            if (!operationResult.isSuccess()) {
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        }
    }

    /**
     * 下推评估计划并且将评估计划下达
     *
     * @param dataEntity 现场评审单
     * @return 结果，包含是否成功（succed）和提示信息（message）
     */
    private Map<String, Object> createEvaplanAndPushScore(DynamicObject dataEntity) {
        // The result starts as a success with an empty message and changes only if one of the two
        // steps below fails.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");

        // The conversion takes exactly one source row, identified by the entity's id. Building the
        // conversion report supplies the per-bill failure messages used on the error path.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("srm_sceneexam");
        pushArgs.setTargetEntityNumber("srm_evaplan_batch");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(dataEntity.getLong("id"));
        selectedRowList.add(row);
        pushArgs.setSelectedRows(selectedRowList);
        // pushAndSave creates and stores the target bill in one call, so the bill already exists
        // when its status is changed further down.
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
        if (!result.isSuccess()) {
            log.info("现场评审下推绩效评估计划失败:" + result.getMessage() + "@@" + result);
            resultMap.put("succed", Boolean.FALSE);
            StringBuilder message = new StringBuilder();
            // The failure text joins each bill report's fail message. Only when that yields
            // nothing does it fall back to the localized template filled with the overall result
            // message.
            result.getBillReports().forEach(billReport -> message.append(billReport.getFailMessage()));
            if (message.length() == 0) {
                message.append(ResManager.loadKDString("下推绩效评估计划遇到问题：{0}", "SrmSceneExamOnlineEvaScoreEdit_0", "scm-srm-formplugin", new Object[] {result.getMessage()}));
            }
            resultMap.put("message", message);
            return resultMap;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("srm_evaplan_batch");
        Set<Object> targetBillIds = result.getTargetBillIds();
        // The target ids are reloaded as full objects of the srm_evaplan_batch type. Only the
        // first loaded bill is used, which relies on the push producing at least one.
        DynamicObject[] evaplan = BusinessDataServiceHelper.load(targetBillIds.toArray(new Object[targetBillIds.size()]), mainType);
        //下达
        DynamicObject curevaplan = evaplan[0];
        //回填数据
        dataEntity.set("evastatus", "B");
        // These changes to the source entity stay in memory until endOperationTransaction saves
        // it.
        dataEntity.set("evaplanbatchbillno", curevaplan.getString("billno"));
        dataEntity.set("evaplanbatchid", curevaplan.getPkValue());

        // bizstatus becomes "B" and billstatus "C" before the bill goes through "pushandsave" with
        // the same three option flags.
        curevaplan.set("bizstatus", "B");
        curevaplan.set("billstatus", "C");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
        OperationResult operationResult = OperationServiceHelper.executeOperate("pushandsave", "srm_evaplan_batch", evaplan, option);
        if (operationResult.isSuccess()) {
            return resultMap;
        } else {
            resultMap.put("succed", Boolean.FALSE);
            // The reason shown is the first error or validation entry when one exists, otherwise
            // the operation's own message; it is then wrapped in a localized text asking for
            // manual release.
            String msg = operationResult.getAllErrorOrValidateInfo() == null || operationResult.getAllErrorOrValidateInfo().isEmpty() ? operationResult.getMessage() : operationResult.getAllErrorOrValidateInfo().get(0).toString();
            log.info("现场评审下推的绩效评估计划下达失败:" + operationResult.getMessage() + "@@" + operationResult.getAllErrorOrValidateInfo());
            resultMap.put("message", ResManager.loadKDString("下达评估计划失败，请手工下达，原因：{0}", "SrmSceneExamOnlineEvaScoreEdit_5", "scm-srm-formplugin", new Object[] {msg}));
            return resultMap;
        }
    }


}
