/*
 * Throttles urge messages per bill: a bill with billstatus C passes the first time, then is
 * rejected for ten minutes through a marker kept in a cache shared by all instances of this
 * validator.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 发送催办给评审专家-校验级
 * 评审专家发送催办消息，十分钟内多次点击“发送催办给评审专家”，只能获取一次
 *
 */
public class SrmEvaplanBatchSendUrgeMessageValidator extends AbstractValidator {
    private static IAppCache cache = AppCache.get("SCM_SRM_URGEMSG");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowData : dataEntities) {
            DynamicObject dataEntity = rowData.getDataEntity();
            String billstatus = dataEntity.getString("billstatus");
            Object pkValue = dataEntity.getPkValue();
            // The status test runs first, so bills in any other status never read or set the cache
            // marker.
            if ("C".equals(billstatus) && isClickBusy(pkValue.toString())) {
                this.addErrorMessage(rowData, ResManager.loadKDString("操作频繁，请十分钟后再试。", "SrmEvaplanBatchSendUrgeMessageValidator_0", "scm-srm-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 是否连续点击
     */
    private boolean isClickBusy(String id) {
        // The key combines tenant id and bill id, so the same bill id under different tenants gets
        // separate markers.
        String tenantId = RequestContext.get().getTenantId();
        String key = tenantId + "sendurgemessage" + id;
        String value = cache.get(key, String.class);
        if (StringUtils.isNotBlank(value)) {
            return true;
        }
        // 标记已点击，600秒内有效
        cache.put(key, "1", 600);
        return false;
    }

}
