/*
 * Pushes one bill through the conversion rule from the source entity to the target entity, stamps
 * the given field values onto every generated bill and saves them through the save operation. The
 * outcome comes back as the usual succed/message map.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Conversions of bills by their conversion rules.
 */
public class BOTPUtil {

    /** Pushes the bill to the target entity, sets the default values on the new bills and saves them. */
    public static Map<String, Object> pushBillSave(String srcEntity, String tgtEntity, DynamicObject bill, Map<String, Object> defValue) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(tgtEntity);
        List<ListSelectedRow> selectedRowList = new ArrayList<>(1);
        // There is exactly one source row, selected by the bill's primary key.
        selectedRowList.add(new ListSelectedRow(bill.getPkValue()));
        args.setSelectedRows(selectedRowList);
        ConvertOperationResult pushed = ConvertServiceHelper.push(args);
        // A failed push returns its message and saves nothing.
        if (!pushed.isSuccess()) {
            return SrmCommonUtil.result(false, pushed.getMessage());
        }
        DynamicObject[] targets = pushed.getTargets().toArray(new DynamicObject[0]);
        for (DynamicObject target : targets) {
            // These values overwrite what the conversion set; a null map leaves the targets as
            // converted.
            if (defValue != null) {
                defValue.forEach(target::set);
            }
        }
        OperationResult saved = SaveServiceHelper.saveOperate(tgtEntity, targets, null);
        // The error and validation messages are joined one per line.
        return saved.isSuccess() ? SrmCommonUtil.result(true, "")
                : SrmCommonUtil.result(false, ExceptionUtil.getErrorInfoDetails(saved.getAllErrorOrValidateInfo()));
    }
}
