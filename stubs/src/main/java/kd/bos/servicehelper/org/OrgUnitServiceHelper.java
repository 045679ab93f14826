// Stand-in for the platform's OrgUnitServiceHelper: the organisation tree of a view, over the records
// of bos_org_structure (org, parent, view, level).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The organisations above one, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> result = new ArrayList<>();
        long current = orgId;
        while (true) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                    new QFilter("org", "=", current).and(new QFilter("view.number", "=", viewNumber)).toArray());
            if (row == null || row.getLong("parent") == 0L || result.contains(row.getLong("parent"))) {
                return result;
            }
            current = row.getLong("parent");
            result.add(current);
        }
    }

    /** The organisations on one level of a view. */
    public static List<Long> getOrgByLevel(String viewNumber, int level, boolean includeDisabled, boolean onlyFreeze) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter("level", "=", level).and(new QFilter("view.number", "=", viewNumber)).toArray())) {
            result.add(row.getLong("org"));
        }
        return result;
    }
}
