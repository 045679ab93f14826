/*
 * Validates a sample notice in both hooks of its base validator. Each hook checks that the entry
 * rows are not empty and that the supplier is valid. The aptitude hook also checks the
 * qualified-supplier document and the send dates of the entry rows.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SrmCommonValidator;
import kd.scm.srm.common.SrmBillVerifyUtil;

/**
 * @Description 送样通知校验
 */
public class SrmSampleNotifyValidator extends AbstractSrmAptitudeNoValidator {

	@Override
	protected void validWhenAptitudeIdIsNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		// Runs the base checks first, then adds its own. Each failed check adds its own error
		// rather than stopping the remaining checks.
		super.validWhenAptitudeIdIsNull(aptitudeId, rowDataEntity);
		DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
		long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
		//校验送样物料是否为空
		if(rows == null || rows.size() == 0){
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("送样物料不能为空，请录入。", "SrmSampleNotifyValidator_0", "scm-srm-opplugin"));
		}
		//校验供应商是否存在、是否审核通过、是否被禁用。
		if(!SrmBillVerifyUtil.verifySupplierId("srm_samplenotify", supplierId)){
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。", "SrmSampleNotifyValidator_1", "scm-srm-opplugin"));
		}
	}
	
	@Override
	protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
		long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
		//校验送样物料是否为空
		if(rows == null || rows.size() == 0){
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("送样物料不能为空，请录入。", "SrmSampleNotifyValidator_0", "scm-srm-opplugin"));
		}
		//校验供应商是否存在、是否审核通过、是否被禁用。
		if(!SrmBillVerifyUtil.verifySupplierId("srm_samplenotify", supplierId)){
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。", "SrmSampleNotifyValidator_1", "scm-srm-opplugin"));
		}
		//校验合格供应商单是否审核
		Map<String, Object> resultMap = SrmBillVerifyUtil.verifyAptitudeNo("srm_samplenotify", aptitudeId);
		if(!((Boolean)resultMap.get("succed"))){
			  this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
		}
		// 校验分录的送样日期
		resultMap = SrmCommonValidator.sampleDateValidator(rows, "senddate");
		if(!(Boolean)resultMap.get("succed")){
			this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
		}
	}

}
