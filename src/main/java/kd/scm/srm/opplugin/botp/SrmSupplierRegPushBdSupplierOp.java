/*
 * Sets the control strategy of each supplier produced by a conversion into bd_supplier. The
 * strategy is the one configured for bd_supplier under the supplier's creating organization. When
 * there is no organization, or nothing is configured for it, "5" is used.
 */
package kd.scm.srm.opplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 
 * @描述: 保存供应商时，需要给供应商赋值管控策略
 * 
 */
public class SrmSupplierRegPushBdSupplierOp extends AbstractConvertPlugIn {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {

		// 获取转换后的表单数据
		ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("bd_supplier");
		// 循环赋值
		
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject supplier = extendedDataEntity.getDataEntity();

			long org = supplier.getLong("createorg.id");
			/*若单据中有创建组织,则从基础数据控制策略中获取供应商的控制策略,否则使用默认控制策略*/
			String defaultCtrlStrgy = "5";

			// An id of 0 means the creating organization is not set, so no lookup is made.
			if (org != 0) {// 业务单据有值
				String  bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("bd_supplier", String.valueOf(org));
				// A null or empty configured strategy falls back to the same default used when no
				// organization is set.
				if(bdCtrlStrgy == null || bdCtrlStrgy.isEmpty()) {
					supplier.set("ctrlstrategy", defaultCtrlStrgy);
				}else {
					supplier.set("ctrlstrategy",  bdCtrlStrgy);
				}
			} else {// 业务单据没值，使用默认控制策略
				supplier.set("ctrlstrategy", defaultCtrlStrgy);
			}
		}
	}


}
