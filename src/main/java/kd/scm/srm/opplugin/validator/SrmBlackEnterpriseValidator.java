/*
 * Checks a batch of enterprise blacklist bills against records already on the blacklist, and
 * reports each problem as an error on the bill it belongs to. validate first loads five value sets
 * through getBlackExistValueSet: person number, phone and email, and enterprise number and name.
 * Each bill with blacktype "1" then has its header, its related-enterprise rows and its
 * related-person rows checked for repeats and for values already blacklisted. Every bill, whatever
 * its type, is finally passed to SrmBillVerifyUtil.blackListCheck.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.SrmBillVerifyUtil;

public class SrmBlackEnterpriseValidator extends AbstractValidator {

	@Override
	public void validate() {

		// These five queries run once per validate call, before the loop, so each bill in the
		// batch is checked against the same snapshot and the query count stays at five whatever
		// the batch size.
		Set<String> blackPersonExistNumberValueSet = getBlackExistValueSet("srm_blackperson", "number");
		Set<String> blackPersonExistPhoneValueSet = getBlackExistValueSet("srm_blackperson", "phone");
		Set<String> blackPersonExistEmailValueSet = getBlackExistValueSet("srm_blackperson", "email");
		Set<String> blackEnterpriseExistNumberValueSet = getBlackExistValueSet("srm_blackenterprise", "number");
		Set<String> blackEnterpriseExistNameValueSet = getBlackExistValueSet("srm_blackenterprise", "name");
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			// sb and isSucced only carry the result of the shared check at the end; the field
			// checks below call addErrorMessage directly, so one bill can collect several
			// messages.
			StringBuilder sb = new StringBuilder();
			boolean isSucced = true;
			DynamicObject dataEntity = rowDataEntity.getDataEntity();
			// 持久化数据 单据编号number(统一社会信用代码)、企业名称name
			String number = dataEntity.getString("number");
			String name = dataEntity.getString("name");
			String blacktype = dataEntity.getString("blacktype");
			// 勾选拉黑类型
			if ("1".equals(blacktype)) {
				if (StringUtils.isNotBlank(name) && blackEnterpriseExistNameValueSet.contains(name)) {
					addErrorMessage(rowDataEntity,
							ResManager.loadResFormat("企业名称\"%1\"已被拉黑。", "SrmBlackEnterpriseValidator_2", "scm-srm-opplugin", new Object[] { name }));
				}
				if (StringUtils.isNotBlank(number) && blackEnterpriseExistNumberValueSet.contains(number)) {
					addErrorMessage(rowDataEntity,
							ResManager.loadResFormat("统一信用代码“%1”已被拉黑。", "SrmBlackEnterpriseValidator_1", "scm-srm-opplugin", new Object[] { number }));
				}
				// Seeding these sets with the header's own name and number means an enterprise row
				// that repeats the header is reported as a duplicate, not only rows that repeat
				// each other.
				Set<String> nameSet = new HashSet<>(16);
				Set<String> numberSet = new HashSet<>(16);
				nameSet.add(name);
				numberSet.add(number);
				DynamicObjectCollection collection_e = dataEntity.getDynamicObjectCollection("entryentity_e");
				// index counts enterprise rows from 1 and is used only in the message text.
				int index = 1;
				for (DynamicObject dynamicObject : collection_e) {
					String ename = dynamicObject.getString("ename");
					String enumber = dynamicObject.getString("enumber");

					// Example: header name C with rows A, B, A reports only row 3; a row named C
					// would be reported as well.
					if (nameSet.contains(ename)) {
						addErrorMessage(rowDataEntity, ResManager.loadResFormat("关联企业分录：第%1行企业名称重复。", "SrmBlackEnterpriseValidator_12", "scm-srm-opplugin",
								new Object[] { index }));
					}
					if (numberSet.contains(enumber)) {
						addErrorMessage(rowDataEntity,
								ResManager.loadResFormat("关联企业分录：第%1行统一信用代码重复。", "SrmBlackEnterpriseValidator_13", "scm-srm-opplugin", new Object[] { index }));
					}

					if (StringUtils.isNotBlank(ename) && blackEnterpriseExistNameValueSet.contains(ename)) {
						addErrorMessage(rowDataEntity, ResManager.loadResFormat("关联企业分录：第%1行企业名称“%2”已被拉黑。", "SrmBlackEnterpriseValidator_10", "scm-srm-opplugin",
								new Object[] { index, ename }));
					}
					if (StringUtils.isNotBlank(enumber) && blackEnterpriseExistNumberValueSet.contains(enumber)) {
						addErrorMessage(rowDataEntity, ResManager.loadResFormat("关联企业分录：第%1行统一信用代码“%2”已被拉黑。",
								"SrmBlackEnterpriseValidator_11", "scm-srm-opplugin", new Object[] { index, enumber }));
					}
					// Values are added after the checks, so a row is compared only with the header
					// and earlier rows and the first occurrence is never reported.
					nameSet.add(ename);
					numberSet.add(enumber);
					index++;
				}
				
				// Unlike the enterprise sets, these start empty: person rows are compared only
				// with each other, and the isNotBlank guards keep blank values from ever counting
				// as repeats.
				Set<String> personNumberSet = new HashSet<>(16);
				Set<String> phoneSet = new HashSet<>(16);
				Set<String> emailSet = new HashSet<>(16);
				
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
						addErrorMessage(rowDataEntity,
								ResManager.loadKDString("关联人员分录：第{0}行身份证号重复。", "SrmBlackPersonValidator_15", "scm-srm-opplugin", index));
					}
					if (StringUtils.isNotBlank(pphone) && phoneSet.contains(pphone)) {
						addErrorMessage(rowDataEntity,
								ResManager.loadKDString("关联人员分录：第{0}行手机号重复。", "SrmBlackPersonValidator_16", "scm-srm-opplugin", index));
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
					personNumberSet.add(pnumber);
					phoneSet.add(pphone);
					emailSet.add(pemail);
					index++;
				}
			}

			// Runs for every bill whatever its blacktype; the map is read by the keys "succed" and
			// "message", and a failure adds one more error holding the returned message text.
			Map<String, Object> resultMap = SrmBillVerifyUtil.blackListCheck(rowDataEntity.getDataEntity());
			if ((Boolean) resultMap.get("succed") != true) {
				isSucced = false;
				sb.append(resultMap.get("message"));
			}

			if (!isSucced) {
				addErrorMessage(rowDataEntity, sb.toString());
			}

		}
	}

	/**
	 * Scans the rows of entryName for the first one whose targetName value is blank, appends
	 * filedName to sb and returns true; if no row is blank it returns hasBlank unchanged and sb is
	 * left alone.
	 */
	private boolean isMustInputBlank(DynamicObject dataEntity, final String entryName, final String targetName, final String filedName, final StringBuilder sb, boolean hasBlank) {
		DynamicObjectCollection entryentity_e = dataEntity.getDynamicObjectCollection(entryName);
		for (int i = 0; i < entryentity_e.size(); i++) {
			String filed = entryentity_e.get(i).getString(targetName);
			if (StringUtils.isBlank(filed)) {
				// The prefix is written only when no blank has been reported yet, and later fields
				// get a comma instead, so chaining calls with the returned flag builds one list
				// such as the prefix followed by "A,B".
				if (hasBlank == false) {
					sb.append(ResManager.loadKDString("请按要求填写：", "SrmBlackEnterpriseValidator_5", "scm-srm-opplugin"));
				} else {
					sb.append(",");
				}
				sb.append(filedName);
				// Stops at the first blank row, so the field name is appended once however many
				// rows are blank.
				return true;
			}
		}
		return hasBlank;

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
		// auditstatus B or C; the or is built inside the and argument, so the filter reads
		// blacktype AND (B OR C).
		Set<String> valueSet = new HashSet<String>(16);
		DynamicObjectCollection query = QueryServiceHelper.query(entityId, fieldname,
				new QFilter[] { new QFilter("blacktype", "=", "1").and(new QFilter("auditstatus", "=", "B")
						.or("auditstatus", "=", "C")) });
		// Only the one field is selected, and the set merges repeated values so the callers'
		// lookups are plain contains calls.
		for (DynamicObject dy : query) {
			String value = dy.getString(fieldname);
			valueSet.add(value);
		}
		return valueSet;
	}

}
