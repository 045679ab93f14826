/*
 * Picks which of two modification stamps, time and user, to report for a record, falling back to
 * now and the current user.
 */
package kd.scm.srm.common;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Small SRM helpers.
 */
public class SrmCommUtil {

    /**
     * The later of the two modifications, as "lastupdatetime" and "lastupdateuser"; with neither
     * time set, now and the current user.
     */
    public static Map<String, Object> getModifyTimeAndModifer(DynamicObject modifier, DynamicObject lastupdateuser, Date modifytime, Date lastupdatetime) {
        Map<String, Object> result = new HashMap<>(2);
        // The second pair wins only when strictly later or when the first time is missing. For
        // example, modify 10:00 and lastupdate 11:00 gives the 11:00 pair, while equal times give
        // the modify pair.
        if (lastupdatetime != null && (modifytime == null || lastupdatetime.after(modifytime))) {
            result.put("lastupdatetime", lastupdatetime);
            result.put("lastupdateuser", lastupdateuser);
        } else if (modifytime != null) {
            result.put("lastupdatetime", modifytime);
            result.put("lastupdateuser", modifier);
        } else {
            // Here the user is stored as the current user id, not a DynamicObject as in the other
            // branches.
            result.put("lastupdatetime", TimeServiceHelper.now());
            result.put("lastupdateuser", RequestContext.get().getCurrUserId());
        }
        return result;
    }
}
