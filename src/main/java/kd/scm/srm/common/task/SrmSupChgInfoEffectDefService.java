package kd.scm.srm.common.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.srm.extpoint.ISrmSupChgInfoEffect;

/**
 * Default of SCM_SRM_SUPCHGINFOEFFECT_EXT: a change row takes effect with its value as given.
 */
public class SrmSupChgInfoEffectDefService implements ISrmSupChgInfoEffect {

    @Override
    public Object handleNewValue(DynamicObject changeRow, Object value) {
        return value;
    }
}
