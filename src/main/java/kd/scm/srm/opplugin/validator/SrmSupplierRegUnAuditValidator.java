/*
 * Blocks cancelling the audit of a supplier registration record whose status is "C". If supplier
 * lifecycle management is enabled, the record is rejected outright. Otherwise the collaborative
 * supplier entry keyed by the registration's own primary key is checked for references, ignoring
 * the entities in SrmIgnoreRefEntityIds. Only when that check finds nothing is the linked
 * bd_supplier record checked, ignoring BdIgnoreRefEntityIds. A reference adds an error naming the
 * referencing entities. The constructor fills both ignore sets, and validate only reads them
 * afterwards.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;

/**
 * @描述 取消审核前校验
 *
 */
public class SrmSupplierRegUnAuditValidator extends AbstractValidator {

	/**
	 * Entity ids whose references to a bd_supplier record do not count, so a reference from any of
	 * them never blocks the cancel.
	 */
	private Set<String> BdIgnoreRefEntityIds = new HashSet<>(32);
	/**
	 * Entity ids whose references to an srm_supplier record do not count when that record is
	 * checked.
	 */
	private Set<String> SrmIgnoreRefEntityIds = new HashSet<>(32);

    /**
     * Each validator instance builds its own copies of both sets here. An id added to a set is
     * excluded from that set's reference check.
     */
    public SrmSupplierRegUnAuditValidator(){
        super();
        //bd_supplier ignore entity ids
		BdIgnoreRefEntityIds.add("srm_supplier");
		BdIgnoreRefEntityIds.add("srm_supplierreg");
		BdIgnoreRefEntityIds.add("srm_supplierchg");
		BdIgnoreRefEntityIds.add("srm_supplierinfo");
		BdIgnoreRefEntityIds.add("adm_supplier");
		BdIgnoreRefEntityIds.add("adm_userquery");
		BdIgnoreRefEntityIds.add("adm_supplierchg");
		BdIgnoreRefEntityIds.add("pur_supuser");
		BdIgnoreRefEntityIds.add("src_supplier");
		BdIgnoreRefEntityIds.add("src_supplierinfo");
		BdIgnoreRefEntityIds.add("srm_user");
		BdIgnoreRefEntityIds.add("bd_suppliergroupdetail");
		BdIgnoreRefEntityIds.add("pbd_supplierchg");
		BdIgnoreRefEntityIds.add("srm_supenter");
		BdIgnoreRefEntityIds.add("srm_supenteraudit");

		BdIgnoreRefEntityIds.add("sou_inquiry");
		BdIgnoreRefEntityIds.add("sou_bidbill");

		BdIgnoreRefEntityIds.add("src_apply");
		BdIgnoreRefEntityIds.add("src_demand");
		BdIgnoreRefEntityIds.add("src_enrollsupplier");
		BdIgnoreRefEntityIds.add("src_bidopensupplier");
		BdIgnoreRefEntityIds.add("src_supplierinvite");

		//srm_supplier ignore entity ids
		SrmIgnoreRefEntityIds.add("srm_aptitudebillno");
		SrmIgnoreRefEntityIds.add("srm_scenebillno");
		SrmIgnoreRefEntityIds.add("srm_samplebillno");
		SrmIgnoreRefEntityIds.add("srm_materialbillno");
		SrmIgnoreRefEntityIds.add("srm_samplenotifyno");

		SrmIgnoreRefEntityIds.add("adm_aptitude");
		SrmIgnoreRefEntityIds.add("adm_scene");
		SrmIgnoreRefEntityIds.add("adm_samplenotify");
		SrmIgnoreRefEntityIds.add("adm_sample");
		SrmIgnoreRefEntityIds.add("adm_material");
		SrmIgnoreRefEntityIds.add("adm_approve");
		SrmIgnoreRefEntityIds.add("adm_aptitude_in");
		SrmIgnoreRefEntityIds.add("adm_scene_in");
		SrmIgnoreRefEntityIds.add("adm_samplenotify_in");
		SrmIgnoreRefEntityIds.add("adm_sample_in");
		SrmIgnoreRefEntityIds.add("adm_material_in");
		SrmIgnoreRefEntityIds.add("adm_approve_in");
		SrmIgnoreRefEntityIds.add("pds_sup_aptitude");// 资质
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for(ExtendedDataEntity dataEntity:dataEntities){
 
			DynamicObject supplierregObj = dataEntity.getDataEntity();
			String status = supplierregObj.getString("status");
			// Only records with status "C" are checked; any other status passes with no error.
			if ("C".equals(status)) {
				boolean supplierlifecycle = SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager();

				// With lifecycle management on, approved registration data may not be cancelled at
				// all, so the reference checks are skipped.
				if (supplierlifecycle) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("注册资料已审批通过，无法执行此操作。", "SrmSupplierRegUnAuditValidator_3", "scm-srm-opplugin", new Object[0]));
				} else {
					Object pkValue = supplierregObj.getPkValue();
					//供应商引用校验
					Map<String, Object> resMap = isRefrencedSup("srm_supplier", pkValue, SrmIgnoreRefEntityIds);
					// The unboxing cast is sound because isRefrencedSup always puts this key
					// before returning.
					if ((boolean) resMap.get("isRefrenced")) {
						StringBuilder msg = new StringBuilder();
						msg.append(ResManager.loadKDString("该协同供应商已在", "SrmSupplierRegUnAuditValidator_0", "scm-srm-opplugin", new Object[0]));
						msg.append(resMap.get("msg"));
						msg.append(ResManager.loadKDString("上存在引用，不允许退回修改。", "SrmSupplierRegUnAuditValidator_1", "scm-srm-opplugin", new Object[0]));
						this.addErrorMessage(dataEntity, msg.toString());
					} else {
						// Reached only when the srm_supplier check found no reference, so each
						// record gets at most one reference error.
						DynamicObject supplier = supplierregObj.getDynamicObject("supplier");
						if (supplier != null) {
							// The linked supplier's id is read again from bd_supplier, and that
							// row's primary key is what gets checked.
							DynamicObject bd_supplier = QueryServiceHelper.queryOne("bd_supplier", "id",
									new QFilter[]{new QFilter("id", "=", supplier.getPkValue())});
							resMap = isRefrencedSup("bd_supplier", bd_supplier.getPkValue(), BdIgnoreRefEntityIds);

							//存在引用，不允许修改供应商
							if ((boolean) resMap.get("isRefrenced")) {
								StringBuilder msg = new StringBuilder();
								msg.append(ResManager.loadKDString("该主数据供应商已在", "SrmSupplierRegUnAuditValidator_2", "scm-srm-opplugin", new Object[0]));
								msg.append(resMap.get("msg"));
								msg.append(ResManager.loadKDString("上存在引用，不允许退回修改。", "SrmSupplierRegUnAuditValidator_1", "scm-srm-opplugin", new Object[0]));
								this.addErrorMessage(dataEntity, msg.toString());
							}
						}
					}
				}
			}
		}
    }

	/**
	 * The returned map always holds "isRefrenced"; "msg" (a StringBuilder of entity display names)
	 * is added only when it is true. Callers choose which ignore set applies.
	 */
	private Map<String, Object> isRefrencedSup(String billName,Object pkValue, Set<String> ignoreRefEntityIds){
		// The default of false stands unless checkRefrenced returns at least one result.
		Map<String, Object> resMap = new HashMap<>();
		resMap.put("isRefrenced", false);

		OperateOption operateOption = OperateOption.create();
		// These option variables have the reference check skip rights and data-permission checks
		// and run with isStrict set to false.
		operateOption.setVariableValue("ishasright", String.valueOf(true));
		operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
		operateOption.setVariableValue("isStrict", String.valueOf(false));
		// Only one primary key is checked per call, and entities in the ignore set are left out of
		// the result.
		Map<Object, BaseDataCheckRefrenceResult> supplierRefrenced = BaseDataRefrenceHelper.checkRefrenced(billName, new Object[] {pkValue}, ignoreRefEntityIds,null,operateOption);
		Collection<BaseDataCheckRefrenceResult> values = supplierRefrenced.values();

		boolean flag = true;
		StringBuilder msg = new StringBuilder();
		for (BaseDataCheckRefrenceResult refrence : values) {
			// A reference key may list several parts separated by commas, and only the text before
			// the first comma is used as the entity name. For example, "a,b" becomes "a".
			String curRefenceKey = refrence.getRefenceKey().toString();
			if (StringUtils.isNotBlank(curRefenceKey)) {
				int firstIndex = curRefenceKey.indexOf(',');
				if(firstIndex != -1){
					curRefenceKey = curRefenceKey.substring(0, firstIndex);
				}
				// An empty object of the referencing entity is created only to read its type's
				// display name.
				DynamicObject dynamicObject = getTargetBillObj(curRefenceKey);
				LocaleString displayName = dynamicObject.getDynamicObjectType().getDisplayName();
				// The flag is true until the first name is written, so commas go only between
				// names.
				if (!flag){
					msg.append(',');
				}
				flag = false;
				msg.append(displayName);
			}
		}
		// isRefrenced follows whether the result map is empty, not how many names were collected.
		// If every key is blank, the flag is true while msg stays empty.
		if (!supplierRefrenced.isEmpty()) {
			resMap.put("isRefrenced", true);
			resMap.put("msg", msg);
		}
		return resMap;
	}

	/**
	 * @deprecated 该方法为空实现，不再生效
	 */
	@Deprecated()
	public static void addIgnoreRefList(String supType, String billName){}

	/**
	 * Builds a new, unsaved dynamic object of the named entity type; nothing is loaded or written.
	 */
	private DynamicObject getTargetBillObj(String curRefenceKey) {
		return ORM.create().newDynamicObject(curRefenceKey);
	}
}
