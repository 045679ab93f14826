/*
 * Adds the source phone field to the conversion query when an RFI is pushed to a supplier
 * registration, so that field is loaded with the source rows.
 */
package kd.scm.srm.opplugin.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * 
 * @描述: RFI推送注册供应商
 * 
 */
public class SrmRFIToRegSupplierOp extends AbstractConvertPlugIn {
	
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		e.addSrcField("phone");
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {

		// 获取转换后的表单数据
		e.getTargetExtDataEntitySet().FindByEntityKey("adm_supplierreg");
	}

}
