package kd.sdk.scm.srm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point SCM_SRM_SUPCHGINFOEFFECT_EXT: the value a change row of an info type the
 * confirmation does not know takes effect with.
 */
public interface ISrmSupChgInfoEffect {
    Object handleNewValue(DynamicObject changeRow, Object value);
}
