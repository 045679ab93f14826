/*
 * When a questionnaire send is un-submitted, removes the questionnaires its entry rows refer to.
 * Before the transaction, every entry row of every entity is scanned for a questionno. Each number
 * found is collected and the row's reference is cleared. The collected numbers are then resolved
 * to srm_questions ids and deleted in one call. A failed delete throws, which aborts the
 * un-submit.
 */
package kd.scm.srm.opplugin.unsubmit;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 发送调查问卷撤销提交时，删除分录引用的调查问卷
 */

public class SrmSendQuestionUnSubmitOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // entryentity.questionno must be loaded, or the entry rows read below would carry no
        // question number.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity.questionno");
    }

    /**
     * 在执行操作事务前预处理
     *
     * @param e 事件参数对象
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A set, so a question number referenced by several rows or documents is looked up and
        // deleted once.
        Set<String> quesNos = new HashSet<>(16);
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection supEntry = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject supEntryRow : supEntry) {
                String questionNo =supEntryRow.getString("questionno");
                if (!StringUtils.isEmpty(questionNo)) {
                    quesNos.add(questionNo);
                    //同时清空引用字段的值
                    supEntryRow.set("questionno",null);
                }

            }
        }
        // With no non-empty numbers found, no query or delete is issued.
        if(quesNos.size()>0){
            dodeleteQuestion(quesNos);
        }

    }

    /**
     * Resolves question numbers to ids through a "questionnumber in" filter, so numbers with no
     * matching srm_questions record contribute no id. It then deletes all resolved ids in one
     * operation.
     */
    private void dodeleteQuestion(Set<String> quesNos) {
        QFilter qFilter=new QFilter("questionnumber","in",quesNos);
        DynamicObjectCollection ques = QueryServiceHelper.query("srm_questions","id", qFilter.toArray());
        Set<Long> quesIds = new HashSet<>(16);
        for(DynamicObject row :ques){
            quesIds.add(row.getLong("id"));
        }
        //执行删除操作
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "srm_questions",quesIds.toArray());
        // Throwing here turns a failed delete into an error for the un-submit operation, carrying
        // the delete's own message.
        if(!operationResult.isSuccess()){
            throw new KDBizException(operationResult.getMessage());
        }

    }

}
