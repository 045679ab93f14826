package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One record found by up to four field = value conditions (a null field is left out) and an extra
 * filter: "queryOne" gives the flat row of the selected fields, "loadBill" the whole bill.
 */
public class QueryRecordUtil {

    public static DynamicObject queryRecordSet(String entityName, String selectFields, String field1, Object value1,
            String field2, Object value2, String field3, Object value3, String field4, Object value4,
            String orderBy, String queryType, QFilter extraFilter) {
        List<QFilter> filters = new ArrayList<>(5);
        String[] fields = {field1, field2, field3, field4};
        Object[] values = {value1, value2, value3, value4};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                filters.add(new QFilter(fields[i], "=", values[i]));
            }
        }
        if (extraFilter != null) {
            filters.add(extraFilter);
        }
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        if ("loadBill".equals(queryType)) {
            DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", filterArray);
            return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), entityName);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filterArray, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
