/*
 * Validates a sample inspection through two hooks of its base validator. The no-aptitude hook only
 * defers to the base. The aptitude hook checks the supplier and the qualified-supplier document.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

/**
 * 送样考察单校验：
 * 	1.识别处理逻辑。（简单流程、复杂流程）
 */
public class SrmSampleExamValidator extends AbstractSrmAptitudeNoValidator {
	
	@Override
	protected void validWhenAptitudeIdIsNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		super.validWhenAptitudeIdIsNull(aptitudeId, rowDataEntity);
	}
	
	@Override
	protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		// The supplier check and the aptitude check are independent, so one row can get both
		// errors.
		long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
		
		// 校验供应商是否存在、是否审核通过、是否被禁用。
		if(!SrmBillVerifyUtil.verifySupplierId("srm_sampleexam", supplierId)){
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。", "SrmSampleExamValidator_0", "scm-srm-opplugin"));
		}
		
		Map<String, Object> resultMap ;
		// 根据灰度标识，来判断是否有走新的处理逻辑。true：走新的处理逻辑；false：走旧的处理逻辑
		boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
		// The new access flow flag picks the checker, and only the FlowNodeServiceUtil path also
		// receives the whole data entity. Either checker returns a map with "succed" and
		// "message".
		if(enableNewAccessFlow){
			//校验合格供应商单是否审核。申请单为复杂流程处理逻辑。
			resultMap = FlowNodeServiceUtil.verifyAptitudeNo("srm_sampleexam", aptitudeId, rowDataEntity.getDataEntity());
		}else{
			//校验合格供应商单是否审核。申请单为旧的处理逻辑。
			resultMap = SrmBillVerifyUtil.verifyAptitudeNo("srm_sampleexam", aptitudeId);
		}
		
		if(!((Boolean)resultMap.get("succed"))){
			this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
		}
	}

}
