// Stand-in for the platform's BaseDataServiceHelper: control strategies and organisation assignments
// of base data, over the records of bd_ctrlstrategy and bd_assign in the data store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseDataServiceHelper {
    /** The control strategy set for an entity in an organisation, or null when none is set. */
    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_ctrlstrategy", "ctrlstrategy",
                new QFilter("bizobject", "=", entityNumber).and(new QFilter("createorg", "=", orgId)).toArray());
        return row == null ? null : row.getString("ctrlstrategy");
    }

    /** Assigns a new base-data record to its creating organisation. */
    public static void baseDataAddnewHandler(DynamicObject data, Long createOrgId) {
        DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("bd_assign");
        assign.set("bizobject", data.getDataEntityType().getName());
        assign.set("dataid", data.getPkValue());
        assign.set("org", createOrgId);
        SaveServiceHelper.save(new DynamicObject[] {assign});
    }

    /** Removes the assignments of a base-data record to an organisation. */
    public static void baseDataDeleteHandler(DynamicObject data, Long orgId) {
        remove(data.getDataEntityType().getName(), List.of(data.getPkValue()), List.of(orgId));
    }

    public static void cancelAssign(String entityNumber, Set<Long> dataIds, Set<Long> orgIds) {
        remove(entityNumber, dataIds, orgIds);
    }

    private static void remove(String entityNumber, Collection<?> dataIds, Collection<?> orgIds) {
        QFilter filter = new QFilter("bizobject", "=", entityNumber).and(new QFilter("dataid", "in", dataIds))
                .and(new QFilter("org", "in", orgIds));
        for (DynamicObject assign : BusinessDataServiceHelper.load("bd_assign", "id", filter.toArray())) {
            Store.delete("bd_assign", assign.getPkValue());
        }
    }

    /** The organisations each record is assigned to. */
    public static AssignQueryResponse assignQueryByData(List<Long> dataIds, String entityNumber, Long orgId, String appId) {
        AssignQueryResponse response = new AssignQueryResponse();
        QFilter filter = new QFilter("bizobject", "=", entityNumber).and(new QFilter("dataid", "in", dataIds));
        for (DynamicObject assign : QueryServiceHelper.query("bd_assign", "dataid,org", filter.toArray())) {
            response.getData().computeIfAbsent(assign.getLong("dataid"), k -> new ArrayList<>()).add(assign.getLong("org"));
        }
        return response;
    }
}
