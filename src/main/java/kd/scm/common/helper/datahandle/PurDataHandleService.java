/*
 * Parses the JSON args, loads the task configuration and runs its action rows one after another in
 * seq order, each a class created by name and given one shared context. The first exception ends
 * the run with its message; otherwise a success message comes back. doPurDataHandle then saves
 * that message into the named field of the source bill, but only when key, id and field are all
 * given and the bill exists.
 */
package kd.scm.common.helper.datahandle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * The scm/pbd service "PurDataHandleService": runs the actions of a task configuration
 * (pbd_srmdatasetting) in order, stops at the first that fails, and writes the outcome into the
 * source bill's result field.
 */
public class PurDataHandleService {
    private static final Log log = LogFactory.getLog(PurDataHandleService.class);

    public Map<String, Object> doPurDataHandle(String json) {
        PurDataHandleArgs args = SerializationUtils.fromJsonString(json, PurDataHandleArgs.class);
        // Runs started through JSON carry no scene rows or parameters, so actions see an empty
        // list and an empty map.
        Map<String, Object> result = execute(args, new ArrayList<>(), new HashMap<>());
        if (StringUtils.isNotBlank(args.getSourceBillResultFiled()) && StringUtils.isNotBlank(args.getSourceBillkey())
                && StringUtils.isNotBlank(args.getSourceBillId())) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(args.getSourceBillId(), args.getSourceBillkey());
            if (bill != null) {
                // The message is written on success and on failure, so the field holds the outcome
                // text of the latest run.
                bill.set(args.getSourceBillResultFiled(), result.get("message"));
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
        return result;
    }

    /** Runs the action rows of the configuration by seq; each gets the same context. */
    public static Map<String, Object> execute(PurDataHandleArgs args, List<DynamicObject> datas, Map<String, Object> params) {
        DynamicObject config = args.getTaskConfigId() == null ? null
                : BusinessDataServiceHelper.loadSingle(args.getTaskConfigId(), "pbd_srmdatasetting");
        if (config == null) {
            return SrmCommonUtil.result(false, ResManager.loadKDString("未找到数据处理任务配置。", "PurDataHandleService_0", "scm-srm-common"));
        }
        PurDataHandleContext context = new PurDataHandleContext(args, datas, params);
        // Copying into a new list lets the sort reorder the rows without touching the loaded entry
        // collection.
        List<DynamicObject> rows = new ArrayList<>(config.getDynamicObjectCollection("entryentity"));
        rows.sort(Comparator.comparingInt(r -> r.getInt("seq")));
        for (DynamicObject row : rows) {
            String actionClass = row.getString("actionclass");
            try {
                // Each row gets a fresh instance through a no-argument constructor; a missing
                // class, a class that is not an action, or an error inside doExecute all land in
                // the catch below.
                AbstractPurDataHandleAction action = (AbstractPurDataHandleAction) Class.forName(actionClass)
                        .getDeclaredConstructor().newInstance();
                action.setContext(context);
                action.doExecute();
            } catch (Exception e) {
                log.error("data handle action " + actionClass + " failed", e);
                // Some exceptions carry no message, and toString then still gives at least the
                // class name.
                return SrmCommonUtil.result(false, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        return SrmCommonUtil.result(true, ResManager.loadKDString("执行成功。", "PurDataHandleService_1", "scm-srm-common"));
    }
}
