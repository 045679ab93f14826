package kd.scm.common.helper.multisystemjoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.common.helper.datahandle.PurDataHandleService;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Hands rows to the actions that the data-handle configuration (pbd_srmdatasetting) numbered as
 * the scene holds; a scene without configuration has nothing to do.
 */
public class ScMultiDataHandleServiceHelper {

    public static Map<String, Object> executeManualSceneHandle(String scene, List<DynamicObject> datas, Map<String, Object> params) {
        DynamicObject config = QueryServiceHelper.queryOne("pbd_srmdatasetting", "id", new QFilter[]{new QFilter("number", "=", scene)});
        if (config == null) {
            return SrmCommonUtil.result(true, "");
        }
        PurDataHandleArgs args = new PurDataHandleArgs();
        args.setTaskConfigId(config.getLong("id"));
        args.setSourceBillType(scene);
        return PurDataHandleService.execute(args, datas, params);
    }
}
