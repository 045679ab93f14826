/*
 * Checks a batch of person blacklist bills against records already on the blacklist, and reports
 * each problem as an error on its bill. validate loads five value sets once through
 * getBlackExistValueSet: person number, phone and email, and enterprise number and name. Each bill
 * with blacktype "1" then has its header phone, number and email checked, followed by its
 * related-enterprise rows and its related-person rows, each checked for repeats and for values
 * already blacklisted. Bills of any other type pass with no field checks.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.validators.DealErrorInfoValidator;

public class SrmBlackPersonValidator extends DealErrorInfoValidator {

	@Override
	public void validate() {

		// The five queries run once before the loop, so every bill is checked against the same
		// snapshot and the query count does not grow with the batch.
		Set<String> blackPersonExistNumberValueSet = getBlackExistValueSet("srm_blackperson", "number");
		Set<String> blackPersonExistPhoneValueSet = getBlackExistValueSet("srm_blackperson", "phone");
		Set<String> blackPersonExistEmailValueSet = getBlackExistValueSet("srm_blackperson", "email");
		Set<String> blackEnterpriseExistNumberValueSet = getBlackExistValueSet("srm_blackenterprise", "number");
		Set<String> blackEnterpriseExistNameValueSet = getBlackExistValueSet("srm_blackenterprise", "name");
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			StringBuilder sb = new StringBuilder();
			boolean isSucced = true;
			DynamicObject dataEntity = rowDataEntity.getDataEntity();
			// 勾选拉黑类型
			String blacktype = dataEntity.getString("blacktype");
			// Only blacktype "1" bills are checked; for any other value the loop body adds no
			// messages.
			if ("1".equals(blacktype)) {
				String phone = dataEntity.getString("phone");
				String email = dataEntity.getString("email");
				String number = dataEntity.getString("number");

				// Each header value is checked only when not blank, and each hit adds its own
				// message.
				if (StringUtils.isNotBlank(phone) && blackPersonExistPhoneValueSet.contains(phone)) {
					addErrorMessage(rowDataEntity, ResManager.loadKDString("手机号“{0}”已被拉黑。", "SrmBlackPersonValidator_11", "scm-srm-opplugin", phone));
				}

				if (StringUtils.isNotBlank(number) && blackPersonExistNumberValueSet.contains(number)) {
					addErrorMessage(rowDataEntity, ResManager.loadKDString("身份证号“{0}”已被拉黑。", "SrmBlackPersonValidator_12", "scm-srm-opplugin", number));
				}

				if (StringUtils.isNotBlank(email) && blackPersonExistEmailValueSet.contains(email)) {
					addErrorMessage(rowDataEntity, ResManager.loadKDString("邮箱“{0}”已被拉黑。", "SrmBlackPersonValidator_13", "scm-srm-opplugin", email));
				}

				// These enterprise sets start empty, so rows are compared only with each other,
				// and the isNotBlank guards stop blank names or codes from counting as repeats.
				Set<String> nameSet = new HashSet<>(16);
				Set<String> numberSet = new HashSet<>(16);
				DynamicObjectCollection collection_e = dataEntity.getDynamicObjectCollection("entryentity_e");
				int index = 1;
				for (DynamicObject dynamicObject : collection_e) {
					String ename = dynamicObject.getString("ename");
					String enumber = dynamicObject.getString("enumber");
					// 校验企业是否重复
					if (StringUtils.isNotBlank(ename) && nameSet.contains(ename)) {
						addErrorMessage(rowDataEntity, ResManager.loadResFormat("关联企业分录：第%1行企业名称重复。", "SrmBlackPersonValidator_7", "scm-srm-opplugin", index));
					}
					if (StringUtils.isNotBlank(enumber) && numberSet.contains(enumber)) {
						addErrorMessage(rowDataEntity,
								ResManager.loadResFormat("关联企业分录：第%1行统一信用代码重复。", "SrmBlackPersonValidator_8", "scm-srm-opplugin", index));
					}

					if (StringUtils.isNotBlank(ename) && blackEnterpriseExistNameValueSet.contains(ename)) {
						addErrorMessage(rowDataEntity,
								ResManager.loadResFormat("关联企业分录：第%1行企业名称“%2”已被拉黑。", "SrmBlackPersonValidator_9", "scm-srm-opplugin", index, ename));
					}
					if (StringUtils.isNotBlank(enumber) && blackEnterpriseExistNumberValueSet.contains(enumber)) {
						addErrorMessage(rowDataEntity,
								ResManager.loadResFormat("关联企业分录：第%1行统一信用代码“%2”已被拉黑。", "SrmBlackPersonValidator_10", "scm-srm-opplugin", index, enumber));
					}

					// Values go in after the checks, so each row is compared only with earlier
					// rows.
					nameSet.add(ename);
					numberSet.add(enumber);
					index++;
				}
				
				Set<String> personNumberSet = new HashSet<>(16);
				Set<String> phoneSet = new HashSet<>(16);
				Set<String> emailSet = new HashSet<>(16);
				// Seeding with the header's own number, phone and email means a person row that
				// repeats the bill's own person is reported; for example, a header phone P with
				// row 2 phone P reports row 2.
				personNumberSet.add(number);
				phoneSet.add(phone);
				emailSet.add(email);
				DynamicObjectCollection collection_p = dataEntity.getDynamicObjectCollection("entryentity_p");
				// Reset so person rows are numbered from 1 on their own, separately from the
				// enterprise rows.
				index = 1;
				for (DynamicObject dynamicObject : collection_p) {
					String pname = dynamicObject.getString("pname");
					String pnumber = dynamicObject.getString("pnumber");
					String pphone = dynamicObject.getString("pphone");
					String pemail = dynamicObject.getString("pemail");
					// 校验人员是否重复
					if (StringUtils.isNotBlank(pnumber) && personNumberSet.contains(pnumber)) {
						addErrorMessage(rowDataEntity, ResManager.loadKDString("关联人员分录：第{0}行身份证号重复。", "SrmBlackPersonValidator_15", "scm-srm-opplugin", index));
					}
					if (StringUtils.isNotBlank(pphone) && phoneSet.contains(pphone)) {
						addErrorMessage(rowDataEntity, ResManager.loadKDString("关联人员分录：第{0}行手机号重复。", "SrmBlackPersonValidator_16", "scm-srm-opplugin", index));
					}
					if (StringUtils.isNotBlank(pemail) && emailSet.contains(pemail)) {
						addErrorMessage(rowDataEntity, ResManager.loadKDString("关联人员分录：第{0}行邮箱重复。", "SrmBlackPersonValidator_17", "scm-srm-opplugin", index));

					}
					// 校验人员是否已被拉黑
					if (StringUtils.isNotBlank(pnumber) && blackPersonExistNumberValueSet.contains(pnumber)) {
						addErrorMessage(rowDataEntity,
								ResManager.loadKDString("关联人员分录：第{0}行身份证号码“{1}”已被拉黑。", "SrmBlackPersonValidator_19", "scm-srm-opplugin", index, pnumber));
					}
					if (StringUtils.isNotBlank(pphone) && blackPersonExistPhoneValueSet.contains(pphone)) {
						addErrorMessage(rowDataEntity,
								ResManager.loadKDString("关联人员分录：第{0}行手机号“{1}”已被拉黑。", "SrmBlackPersonValidator_20", "scm-srm-opplugin", index, pphone));
					}
					if (StringUtils.isNotBlank(pemail) && blackPersonExistEmailValueSet.contains(pemail)) {
						addErrorMessage(rowDataEntity,
								ResManager.loadKDString("关联人员分录：第{0}行邮箱“{1}”已被拉黑。", "SrmBlackPersonValidator_21", "scm-srm-opplugin", index, pemail));
					}
					// Added after the checks, so the first row that carries a value is never
					// reported as a duplicate of itself.
					personNumberSet.add(pnumber);
					phoneSet.add(pphone);
					emailSet.add(pemail);
					index++;
				}
			}

			if (!isSucced) {
				addErrorMessage(rowDataEntity, sb.toString(), "\\\\n");
			}

		}
	}

	/**
	 * 获取已经拉黑数据合集
	 * 
	 * @param entityId
	 * @param fieldname
	 * @return
	 */
	private Set<String> getBlackExistValueSet(String entityId, String fieldname) {
		// Returns every stored value of fieldname on entityId records with blacktype "1" and
		// auditstatus B or C; the or sits inside the and argument, giving blacktype AND (B OR C).
		Set<String> valueSet = new HashSet<String>(16);
		DynamicObjectCollection query = QueryServiceHelper.query(entityId, fieldname,
				new QFilter[] { new QFilter("blacktype", "=", "1").and(new QFilter("auditstatus", "=", "B")
						.or("auditstatus", "=", "C")) });
		// The set merges repeated values, so each lookup in validate is a single hash contains
		// call.
		for (DynamicObject dy : query) {
			String value = dy.getString(fieldname);
			valueSet.add(value);
		}
		return valueSet;
	}

}
