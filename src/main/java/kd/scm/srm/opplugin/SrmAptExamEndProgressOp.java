/*
 * Ends the progress of the selected aptitude-exam records and of the bills linked to them.
 * beginOperationTransaction collects the record ids and two candidate sets of linked form ids. The
 * first set comes from the record's boolean flags. The second comes from the bizobject numbers of
 * the records' node rows. SrmCommonUtil.enableNewAccessFlow picks one set, and srm_samplenotify is
 * added to it. doDealLinkBill then sets auditstatus to "F" on every bill of those forms whose
 * aptitudeno.id is among the selected ids. Last, it updates the selected records themselves with
 * auditstatus "F" and an optional endreason.
 */
package kd.scm.srm.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

public final class SrmAptExamEndProgressOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requests the four flag fields and the node entry with its accessnode, so that
        // beginOperationTransaction can read them from the operation's entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isscene");
        fieldKeys.add("issample");
        fieldKeys.add("ismaterial");
        fieldKeys.add("isapprove");
        fieldKeys.add("entry_node");
        fieldKeys.add("entry_node.accessnode");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 根据单据类型，更新审批流的状态
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The sets drop duplicates, so a form named by several selected records is loaded and
        // saved only once in doDealLinkBill.
        Set<Long> aptIds = new HashSet<>(16);
        Set<String> oldFlowEntitys = new HashSet<>(16);
        Set<String> newFlowEntitys = new HashSet<>(16);
        for (DynamicObject row : dataEntities) {
            aptIds.add(row.getLong("id"));
            if (row.getBoolean("isscene")) {
                oldFlowEntitys.add("srm_sceneexam");
            }
            if (row.getBoolean("issample")) {
                oldFlowEntitys.add("srm_sampleexam");
            }
            if (row.getBoolean("ismaterial")) {
                oldFlowEntitys.add("srm_materialexam");
            }
            if (row.getBoolean("isapprove")) {
                oldFlowEntitys.add("srm_supapprove");
            }
            // Each node row contributes the number of its accessnode's bizobject. Rows with no
            // accessnode, no bizobject, or an empty number are skipped.
            DynamicObjectCollection entryNode = row.getDynamicObjectCollection("entry_node");
            for (DynamicObject node : entryNode) {
                if (null != node.get("accessnode")) {
                    DynamicObject bizobject = node.getDynamicObject("accessnode").getDynamicObject("bizobject");
                    if (null != bizobject && StringUtils.isNotEmpty(bizobject.getString("number"))) {
                        newFlowEntitys.add(bizobject.getString("number"));
                    }
                }
            }
        }


        // Only one of the two collected sets is processed, chosen by this switch. srm_samplenotify
        // is added to whichever set is used, so it is handled either way.
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if (enableNewAccessFlow) {
            newFlowEntitys.add("srm_samplenotify");
            this.doDealLinkBill(newFlowEntitys, aptIds);
        } else {
            oldFlowEntitys.add("srm_samplenotify");
            this.doDealLinkBill(oldFlowEntitys, aptIds);
        }
    }

    /**
     * 处理影响单据
     */
    private void doDealLinkBill(Set<String> newFlowEntitys, Set<Long> aptIds) {
        // 1、更新选中单据关联的审批单，用来结束走审批流的影响单据
        QFilter qFilter = new QFilter("aptitudeno.id", "in", aptIds);
        // Every form is queried with the same aptitudeno.id filter. srm_samplenotify also loads
        // cfmstatus, because that field is set below as well.
        for (String formId : newFlowEntitys) {
            String selectors = "auditstatus";
            if (formId.equals("srm_samplenotify")) {
                selectors = "auditstatus,cfmstatus";
            }
            DynamicObject[] dyns = BusinessDataServiceHelper.load(formId,
                    selectors,
                    qFilter.toArray());
            for (DynamicObject dyn : dyns) {
                dyn.set("auditstatus", "F");
                if (formId.equals("srm_samplenotify")) {
                    dyn.set("cfmstatus", "F");
                }
            }
            // Saving is skipped for a form that has no linked bills.
            if (dyns.length > 0) {
                SaveServiceHelper.save(dyns);
            }
        }
        //2、更新选中单据自身的审核状态和填报原因
        qFilter = new QFilter("id", "in", aptIds);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("srm_aptitudeexam",
                "endreason,auditstatus",
                qFilter.toArray());
        // endreason comes from the operation's option variables and overwrites the field only when
        // the caller passed it; auditstatus is set in every case.
        Map<String, String> variables = getOption().getVariables();
        for (DynamicObject dyn : dyns) {
            if (variables.containsKey("endreason")) {
                dyn.set("endreason", variables.get("endreason"));
            }
            dyn.set("auditstatus", "F");
        }
        SaveServiceHelper.save(dyns);
    }

}
