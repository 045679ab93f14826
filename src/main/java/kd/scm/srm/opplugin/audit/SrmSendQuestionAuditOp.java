/*
 * Issues supplier inspection questionnaires from the issue bill before the operation's
 * transaction. For each bill, suppliers in entry rows with no questionno are pushed from
 * srm_supplier to new adm_questions bills. setQualification then fills in and saves those bills,
 * and their numbers are written back to the rows, which are saved with the bill. Rows that already
 * hold a number are gathered across all bills, and on audit the questionnaires with those numbers
 * are set to status "A", saved and sent the sendmsg operation. A failed push cancels the operation
 * with the conversion's failure messages.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.AttachmentUtil;

/**
 * 发放供应商考察审核接口
 */

public final class SrmSendQuestionAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 源单据动态实体标识
     */
    private static final String SOURCEBILL = "srm_supplier";

    /**
     * 目标单据动态实体标识
     */
    private static final String TARGETBILL = "adm_questions";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // These are the header and entry fields that the push and setQualification read from the
        // issue bill.
        fieldKeys.add("questionsconfig");
        fieldKeys.add("org");
        fieldKeys.add("remark");
        fieldKeys.add("bizdate");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.supplier");
        fieldKeys.add("entryentity.puruser");
        fieldKeys.add("entryentity.questionno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> pkList = new ArrayList<>(10);
        // questionnoSet collects numbers from every bill, while pkList is cleared for each bill so
        // that each push covers only that bill's own suppliers.
        Set<String> questionnoSet = new HashSet<>(16);// 已有考察单的编号
        for (DynamicObject data : dataEntities) {
            pkList.clear();
            DynamicObjectCollection supEntry = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject supEntryRow : supEntry) {
                Object supplier = supEntryRow.getDynamicObject("supplier").getPkValue();
                String questionno = supEntryRow.getString("questionno");
                if (StringUtils.isEmpty(questionno)) {
                    pkList.add(supplier);// 走下面的发放流程
                } else {
                    questionnoSet.add(questionno);
                }
            }

            if (pkList.size() != 0) {
                Map<String, Object> resultMap = this.push(pkList, data);
                // success is false only when pushAndSave reports failure, and in that case the
                // write-back step is skipped.
                if ((boolean) resultMap.get("success")) {
                    Set<Object> targetBillIds = (Set<Object>) resultMap.get("targetbills");
                    // Returned numbers are matched to rows by supplier id, so every row whose
                    // supplier received a new questionnaire gets its number.
                    Map<Long, String> supplier_quesMap = this.setQualification(targetBillIds, data, e.getOperationKey());
                    if (null != supplier_quesMap && supplier_quesMap.size() > 0) {
                        for (DynamicObject supEntryRow : supEntry) {
                            long supplierId = supEntryRow.getDynamicObject("supplier").getLong("id");
                            if (null != supplier_quesMap.get(supplierId)) {
                                String questionno = supplier_quesMap.get(supplierId);
                                if (!StringUtils.isEmpty(questionno)) {
                                    // The number is set before the transaction, so it is saved
                                    // with the issue bill and the row is treated as already issued
                                    // the next time.
                                    supEntryRow.set("questionno", questionno);
                                }
                            }
                        }
                    }
                } else {
                    // 流程异常
                    e.setCancel(true);
                    e.setCancelMessage(resultMap.get("msg").toString());
                }
            }
        }

        String operationKey = e.getOperationKey();

        // 商务尽调审核后应该更新，商务尽调的状态为已发放
        if ("audit".equals(operationKey) && questionnoSet.size() > 0) {
            // Existing questionnaires are found by their questionnumber, which is the value held
            // in the rows' questionno.
            QFilter qFilter = new QFilter("questionnumber", "in", questionnoSet);
            DynamicObject[] srmQuestions = BusinessDataServiceHelper.load(TARGETBILL,
                    "status,id", qFilter.toArray());
            List<Long> questionIds = new ArrayList<>(16);
            for (DynamicObject question : srmQuestions) {
                question.set("status", "A");
                questionIds.add(question.getLong("id"));
            }
            // save is skipped when no questionnaire matched the collected numbers.
            if (srmQuestions.length > 0) {
                SaveServiceHelper.save(srmQuestions);
            }

            if ("audit".equals(operationKey)) {
                OperationServiceHelper.executeOperate("sendmsg", "adm_questions",
                        questionIds.toArray(new Object[0]), null);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * 下推商务尽职调查单据
     *
     * @param pkList 供应商ID集
     * @param data   源单据
     * @return 下推结果
     */
    private Map<String, Object> push(List<Object> pkList, DynamicObject data) {
        // 返回结果
        Map<String, Object> resultMap = new HashMap<>(16);
        // The defaults describe a success with no target bills, and a failed conversion then
        // overwrites success and msg.
        resultMap.put("success", true);
        resultMap.put("msg", "");
        resultMap.put("targetbills", null);
        // 构建下推参数
        PushArgs pushArgs = new PushArgs();
        // 源单据编码
        pushArgs.setSourceEntityNumber(SOURCEBILL);
        // 目标单据编码
        pushArgs.setTargetEntityNumber(TARGETBILL);

        // 传递参数至目标单据
        Map<String, String> customParams = new HashMap<>(16);
        // The issue bill's primary key goes to the conversion as the custom parameter
        // sendquestionsid.
        customParams.put("sendquestionsid", data.getPkValue().toString());
        pushArgs.setCustomParams(customParams);

        // 构建下推过程中的错误报告
        pushArgs.setBuildConvReport(true);
        // There is one selected row per supplier primary key, so each supplier becomes a source
        // row of srm_supplier.
        List<ListSelectedRow> selectedRowList = new ArrayList<>(10);
        for (Object pk : pkList) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pk);
            selectedRowList.add(row);
        }
        pushArgs.setSelectedRows(selectedRowList);
        // 单据转换
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
        if (!result.isSuccess()) {
            // 下推失败
            resultMap.put("success", false);
            StringBuilder message = new StringBuilder();
            // Failure messages from all bill reports are joined with no separator.
            result.getBillReports().forEach(rowx -> message.append(rowx.getFailMessage()));
            resultMap.put("msg", message.toString());
        }

        // Target ids are stored even when the conversion failed, and the caller reads them only on
        // success.
        Set<Object> targetBillIds = result.getTargetBillIds();
        resultMap.put("targetbills", targetBillIds);
        return resultMap;
    }

    /**
     * 为下推的供应商考察单据附上资质附件
     *
     * @param targetBillIds 下推单据集合
     * @param data          源单据
     * @param operationKey  操作标识
     * @return 供应商ID与考察单编号映射
     */
    private Map<Long, String> setQualification(Set<Object> targetBillIds, DynamicObject data, String operationKey) {
        // A null return makes the caller's null check skip the write-back of numbers.
        if (targetBillIds == null) {
            return null;
        }

        // 商务尽调数据实体
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(TARGETBILL);
        // The pushed questionnaires are loaded in full, with all fields of the adm_questions type,
        // so that they can be edited and saved again.
        DynamicObject[] questions = BusinessDataServiceHelper.load(targetBillIds.toArray(new Object[targetBillIds.size()]), mainType);

        // 提问函配置
        long questionsconfigId = data.getLong("questionsconfig.id");
        DynamicObject pbd_questionconfig = BusinessDataServiceHelper.loadSingle(questionsconfigId, "pbd_questionconfig");
        // 采购组织
        long orgId = data.getLong("org.id");

        // ID
        long id = data.getLong("id");

        // 供应商，采购员映射map
        Map<Long, Long> supUserMap = new HashMap<>(16);
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        // Only rows whose supplier, purchaser and the purchaser's user are all set go into the
        // map, and a later row for the same supplier replaces the earlier user.
        for (DynamicObject entryRow : entryentity) {
            DynamicObject supplier = entryRow.getDynamicObject("supplier");
            DynamicObject puruser = entryRow.getDynamicObject("puruser");
            DynamicObject user = puruser == null ? null : puruser.getDynamicObject("user");

            if (supplier != null && puruser != null && user != null) {
                supUserMap.put(supplier.getLong("id"), user.getLong("id"));
            }
        }

        // 备注
        String remark = data.getString("remark");
        // 供应商-考察问卷map
        Map<Long, String> supplier_quesMap = new HashMap<>(16);
        for (DynamicObject question : questions) {
            // 所属供应商ID
            long questionsupplierId = question.getLong("questionsupplier.id");
            // 采购员
            question.set("supuser_id", supUserMap.get(questionsupplierId));
            // 考察考察单ID
            question.set("sendquestionid", id);
            // 问卷所属组织
            question.set("questionorg_id", orgId);
            // 问卷配置ID
            question.set("questionsconfig_id", questionsconfigId);
            // 问卷备注1
            question.set("questionremark1", remark);
            // 单据状态
            if ("submit".equals(operationKey)) {
                // A "submit" operation gives status "E", and any other operation key gives "A".
                question.set("status", "E");
            } else {
                question.set("status", "A");
            }

            // If one supplier has more than one questionnaire here, the number of the last one
            // processed is kept.
            supplier_quesMap.put(questionsupplierId, question.getString("questionnumber"));

            // 附件实体
            DynamicObjectCollection attachEntry = question.getDynamicObjectCollection("attachentry");
            // 问卷配置附件实体
            DynamicObjectCollection configAttachEntry = pbd_questionconfig.getDynamicObjectCollection("entryentity");
            // Each attachment row of the question config adds a new attachment row to every
            // questionnaire, copying the qualification type, description and mustprovide flag.
            for (DynamicObject configAttachEntryRow : configAttachEntry) {
                long qualificationtypeId = configAttachEntryRow.getLong("qualificationtype.id");
                String attdescribe = configAttachEntryRow.getString("attdescribe");
                boolean mustprovide = configAttachEntryRow.getBoolean("mustprovide");
                DynamicObjectCollection configQualificationatt = configAttachEntryRow.getDynamicObjectCollection("qualificationatt");
                DynamicObject newAttachEntryRow = attachEntry.addNew();
                newAttachEntryRow.set("qualificationtype_id", qualificationtypeId);
                newAttachEntryRow.set("attdescribe", attdescribe);
                newAttachEntryRow.set("mustprovide", mustprovide);

                // The config row's file collection and the new row's empty one are both passed to
                // AttachmentUtil.reUploadAtt.
                DynamicObjectCollection qualificationatt = newAttachEntryRow.getDynamicObjectCollection("qualificationatt");
                //重新上传附件
                AttachmentUtil.reUploadAtt(configQualificationatt, qualificationatt);
            }
        }

        // 保存
        SaveServiceHelper.save(questions);
        // Only audit sends the message, while submit just saves the questionnaires with status
        // "E".
        if ("audit".equals(operationKey)) {
            OperationServiceHelper.executeOperate("sendmsg", "adm_questions", questions, null);
        }
        return supplier_quesMap;
    }
}
