package kd.sdk.scm.common.extpoint;

import java.util.Map;

/**
 * Extension point SCM_SRM_SRMSUPCHGFILTERSERVICE_EXT: decides whether a supplier change bill may
 * go on. The result holds a Boolean "success" and, when that is false, a "message"; null passes.
 */
public interface ISupChgFilterService {
    Map<String, Object> supplierChgFilter(long supChgId);
}
