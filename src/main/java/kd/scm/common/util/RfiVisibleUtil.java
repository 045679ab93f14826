package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The RFI content candidate set that a business type holds for an organisation (srm_rfivisible).
 */
public class RfiVisibleUtil {

    /** One row per configured content: entryentity.rficontent (id), entryentity.required, entryentity.rfidesc. */
    public static DynamicObjectCollection queryRfiContentByBiztype(long bizTypeId, long orgId) {
        QFilter filter = new QFilter("biztype", "=", bizTypeId).and(new QFilter("org", "=", orgId))
                .and(new QFilter("entryentity.rficontent", "is not null", null));
        return QueryServiceHelper.query("srm_rfivisible", "entryentity.rficontent,entryentity.required,entryentity.rfidesc",
                new QFilter[]{filter}, "entryentity.seq");
    }
}
