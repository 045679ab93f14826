package kd.scm.common.helper.datahandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the actions of one data-handle run share: the input args and, for a scene, its rows and
 * parameters.
 */
public class PurDataHandleContext {
    private final PurDataHandleArgs inputArgs;
    private final List<DynamicObject> datas;
    private final Map<String, Object> params;

    public PurDataHandleContext(PurDataHandleArgs inputArgs, List<DynamicObject> datas, Map<String, Object> params) {
        this.inputArgs = inputArgs;
        this.datas = datas;
        this.params = params;
    }

    public PurDataHandleArgs getInputArgs() {
        return inputArgs;
    }

    public List<DynamicObject> getDatas() {
        return datas;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
