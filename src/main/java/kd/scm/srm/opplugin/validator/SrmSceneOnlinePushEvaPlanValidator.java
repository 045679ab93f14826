/*
 * Before on-site inspection results are pushed to an evaluation plan, each row's indicator entries
 * and scorer entries are checked together by SrmBillVerifyUtil.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.srm.common.SrmBillVerifyUtil;

/**
 * @Description 现场考察结果推送校验
 */
public class SrmSceneOnlinePushEvaPlanValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject obj = rowDataEntity.getDataEntity();
			// 指标分录、评分人分录
			DynamicObjectCollection indexRows = obj.getDynamicObjectCollection("indexentryentity");
			DynamicObjectCollection scorerRows = obj.getDynamicObjectCollection("scorerentryentity");
			Map<String, Object> resultMap = SrmBillVerifyUtil.verifyScorerEntry(indexRows, scorerRows);
			if(!(Boolean)resultMap.get("succed")){
				String msg = resultMap.get("message").toString();
				// A failure message may hold several lines split by "\n". Each line becomes its
				// own error on the row, so every problem is listed separately.
				Stream.of(msg.split("\n")).forEach(s -> this.addErrorMessage(rowDataEntity, s));
			}
		}
	}
}
