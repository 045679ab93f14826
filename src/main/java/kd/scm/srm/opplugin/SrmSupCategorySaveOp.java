/*
 * After a supply-category save, hands the saved entities to the "srmcategorysynchro" manual scene
 * of the multi-system data handler. The fields listed in onPreparePropertys are loaded so they are
 * filled in on the entities passed on.
 */
package kd.scm.srm.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;

/**
 * 供应类目 - 保存插件
 **/
public class SrmSupCategorySaveOp extends AbstractOperationServicePlugIn {

    /**
     * Loads supplier, org, category and material both as ids and as numbers, plus audit,
     * source-list, validity-date and modifier fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("supplier_id");
        fieldKeys.add("org_id");
        fieldKeys.add("category_id");
        fieldKeys.add("material_id");
        fieldKeys.add("auditstatus");
        fieldKeys.add("supplier_number");
        fieldKeys.add("org_number");
        fieldKeys.add("material_number");
        fieldKeys.add("issourcelist");
        fieldKeys.add("modifytime");
        fieldKeys.add("categorytype");
        fieldKeys.add("modifier_id");
        fieldKeys.add("categorytype");
        fieldKeys.add("supplier");
        fieldKeys.add("effectdate");
        fieldKeys.add("expirydate");
        fieldKeys.add("sourcelistentryid");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        // Takes only the rows that passed the operation, unwrapped from ExtendedDataEntity to
        // their DynamicObject.
        List<DynamicObject> selectDys = selectedRows.stream().map(x -> x.getDataEntity()).collect(Collectors.toList());
        // Passes an empty parameter map, so the scene runs with only the entities themselves.
        ScMultiDataHandleServiceHelper.executeManualSceneHandle("srmcategorysynchro", selectDys, new HashMap<>(8));
    }


}
