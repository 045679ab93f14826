package kd.scm.common.helper.datahandle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * One action of a data-handle task configuration. doExecute does the work and leaves "succed" and
 * "message" in resultMap; throwException stops the task with that message.
 */
public abstract class AbstractPurDataHandleAction {
    protected PurDataHandleContext context;
    protected Map<String, Object> resultMap = new HashMap<>(2);

    public abstract void doExecute();

    public void setContext(PurDataHandleContext context) {
        this.context = context;
    }

    protected void throwException() {
        throw new KDBizException(String.valueOf(resultMap.get("message")));
    }
}
