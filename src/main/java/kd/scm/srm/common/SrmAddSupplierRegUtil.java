/*
 * Creates supplier registrations from RFI bills. It collects the bills' supplier names and queries
 * which of them already have a registration. It keeps only the selected rows of new names and
 * pushes them through bill conversion into adm_supplierreg, saving in the same call. The result
 * map carries the conversion's success or its message.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * The supplier registration directory (adm_supplierreg) that RFI bills invite suppliers into.
 */

public class SrmAddSupplierRegUtil {

    /**
     * Pushes and saves a registration for each bill (rows in the order of bills) whose supplier
     * name (suppliername) has none yet; one registration per name.
     */
    public static Map<String, Object> addSupplierReg(DynamicObject[] bills, ListSelectedRowCollection rows) {
        Set<String> names = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            names.add(bill.getString("suppliername"));
        }
        Set<String> registered = new HashSet<>(16);
        for (DynamicObject reg : QueryServiceHelper.query("adm_supplierreg", "name", new QFilter("name", "in", names).toArray())) {
            registered.add(reg.getString("name"));
        }
        // rows must follow the order of bills and be at least as long, because the row at index i
        // is taken for bills[i].
        List<ListSelectedRow> selected = new ArrayList<>(rows.size());
        for (int i = 0; i < bills.length; i++) {
            String name = bills[i].getString("suppliername");
            // add returns false both for a name already registered and for a name met earlier in
            // this batch, so two bills for one new supplier push only the first. Blank names are
            // skipped.
            if (StringUtils.isNotBlank(name) && registered.add(name)) {
                selected.add(rows.get(i));
            }
        }
        // Having nothing to push counts as success; returning here also means bills[0] is never
        // read when bills is empty.
        if (selected.isEmpty()) {
            return SrmCommonUtil.result(true, "");
        }
        PushArgs args = new PushArgs();
        // The source entity is taken from the first bill, so all bills must be of the same type.
        args.setSourceEntityNumber(bills[0].getDynamicObjectType().getName());
        args.setTargetEntityNumber("adm_supplierreg");
        args.setSelectedRows(selected);
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        return SrmCommonUtil.result(result.isSuccess(), result.isSuccess() ? "" : result.getMessage());
    }
}
