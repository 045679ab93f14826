/*
 * Throttles audit reminders. A bill in status "C" with cansumcalculate false gets an error when
 * the same bill was already reminded within the last ten minutes.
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
 * @Description 执行审核催办 校验
 * 
 */
public class SrmSendAuditUrgeMessageValidator extends AbstractValidator {
	/**
	 * The cache is shared by every instance. The plain reminder validator uses the same region
	 * name, but the key infix keeps the two counters apart.
	 */
	private static IAppCache cache = AppCache.get("SCM_SRM_URGEMSG");

	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity rowData : dataEntities) {

			DynamicObject dataEntity = rowData.getDataEntity();
			String billstatus = dataEntity.getString("billstatus");
			boolean cansumcalculate = dataEntity.getBoolean("cansumcalculate");

			Object pkValue = dataEntity.getPkValue();
			// 十分钟内重复催办时提示
			if (!cansumcalculate && "C".equals(billstatus)) {
				if (isClickBusy(pkValue.toString())) {
					this.addErrorMessage(rowData, ResManager.loadKDString("操作频繁，请十分钟后再试。",
							"SrmSendAuditUrgeMessageValidator_0", "scm-srm-opplugin"));
				}
			}
		}
	}

	/**
	 * Checks and sets in one step: the first call for a key stores a marker and returns false, so
	 * that call counts as the reminder. Calls within the next 600 seconds (10 * 60) find the
	 * marker and return true. The key includes the tenant id, so tenants never share a window.
	 */
	private boolean isClickBusy(String id) {
		String tenantId = RequestContext.get().getTenantId();

		String key = tenantId + "sendauditurgemessage" + id;
		String value = cache.get(key, String.class);
		if (StringUtils.isNotBlank(value)) {
			return true;
		} else {
			int expiresIn = 10 * 60;
			cache.put(key, "1", expiresIn);
			return false;
		}
	}

}
