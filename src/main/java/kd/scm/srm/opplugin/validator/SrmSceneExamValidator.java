/*
 * Validates an on-site inspection through three hooks of its base validator. validWhenAptitude
 * checks that every inspection team row names a staff member and, if any row does, that the team
 * has a leader. The aptitude hook runs the base checks, rejects duplicate category and material
 * pairs in the entries, and checks the supplier. It then checks the qualified-supplier document by
 * the path the new access flow flag selects.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

/**
 * 现场考察单校验：
 * 	1.按是否存在申请单区分校验。
 * 	2.现场考察组成员填写检查。
 */
public class SrmSceneExamValidator extends AbstractSrmAptitudeNoValidator {
	
	@Override
	protected void validWhenAptitudeIdIsNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		super.validWhenAptitudeIdIsNull(aptitudeId, rowDataEntity);
	}
	
	@Override
	protected void validWhenAptitude(ExtendedDataEntity rowDataEntity) {
		super.validWhenAptitude(rowDataEntity);
		DynamicObjectCollection inspectentryentity = rowDataEntity.getDataEntity().getDynamicObjectCollection("inspectentryentity");
		// ok turns true once any row has a staff member. Each blank row adds its own error, so two
		// blank rows give two identical messages.
		boolean ok = false;
		// 考察小组成员中存在未填写人员的分录时提示。
		for (DynamicObject dyo : inspectentryentity) {
			if(dyo.getDynamicObject("inspectstaff") != null){
				ok = true;
			}else{
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请录入考察小组成员分录人员姓名。", "SrmSceneExamValidator_1", "scm-srm-opplugin"));
			}
		}
		// The leader check runs only when at least one row names staff. With rows blank, blank,
		// filled there are two errors and then the leader check; with no rows there is no error
		// and no leader check.
		if(ok){
			Map<String, Object> resultMap = SrmCommonUtil.haveLeader(rowDataEntity, "isleader", "inspectentryentity");
			if(!((Boolean)resultMap.get("succed"))){
				  this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
			}
		}
	}
	
	/**
	 * 校验存货类别及物料是否存在重复。
	 * 校验供应商是否存在、是否审核通过、是否被禁用。
	 * 校验合格供应商单是否审核。
	 * */
	@Override
	protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		super.validWhenAptitudeIdNoNull(aptitudeId, rowDataEntity);
		DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
		long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
		// Entry rows are compared on category and material, and the last argument is passed as
		// null.
		Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material", null);
		if(!(Boolean)resultMap.get("succed")){
			this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
		}
		
		if(!SrmBillVerifyUtil.verifySupplierId("srm_sceneexam", supplierId)){
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。", "SrmSceneExamValidator_0", "scm-srm-opplugin"));
		}
		
		// 根据灰度标识，来判断是否有走新的处理逻辑。true：走新的处理逻辑；false：走旧的处理逻辑
		boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
		// This flag-based choice matches the sample inspection validator; a failure from either
		// checker adds its message to the row.
		if(enableNewAccessFlow){
			//校验合格供应商单是否审核。申请单为复杂流程处理逻辑。
			resultMap = FlowNodeServiceUtil.verifyAptitudeNo("srm_sceneexam", aptitudeId, rowDataEntity.getDataEntity());
		}else{
			//校验合格供应商单是否审核。申请单为旧的处理逻辑。
			resultMap = SrmBillVerifyUtil.verifyAptitudeNo("srm_sceneexam", aptitudeId);
		}
		if(!((Boolean)resultMap.get("succed"))){
			  this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
		}
	}
}
