/*
 * Audits supplier-quit bills. Before the transaction, a bill whose supplier pk is 0 cancels the
 * operation. Inside the transaction, each bill runs the shared category-library exit routine and
 * is marked audited; a failure throws. Afterwards the "supmanagerparam" setting is read once. For
 * full-scope bills, the supplier ids are collected for a status update; under "B", all of the
 * supplier's qualification records are collected and every org assignment of its master
 * bd_supplier is cancelled. For partial bills under "B", only the checked org-tree nodes are
 * processed. Each bill then sends its own EAS status update, and flagged suppliers are disabled
 * last from the accumulated id sets.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.ParamUtil;
import kd.scm.srm.common.SrmApproveUtil;
import kd.scm.srm.common.SrmCategoryLibUtil;
import kd.scm.srm.opplugin.validator.SrmSupQuitAuditValidator;

/**
 * 供应商退出审批单  srm_supquit
 */
public class SrmSupQuitAuditOp extends AbstractOperationServicePlugIn {
	private static Log log = LogFactory.getLog(SrmSupQuitAuditOp.class);

	/**
	 * Loads every bill field read later, including supplier.createorg, which becomes the org for
	 * the assignment query, and checknodeids_tag, which is parsed for partial quits.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The first six keys are added only when absent; the keys after them are appended without
		// a contains check.
		List<String> fieldKeys = e.getFieldKeys();
		// 审批状态
		if (!fieldKeys.contains("auditstatus")) {
			e.getFieldKeys().add("auditstatus");
		}
		// 供应商
		if (!fieldKeys.contains("supplier")) {
			e.getFieldKeys().add("supplier");
		}
		// 是否退出
		if (!fieldKeys.contains("isquit")) {
			e.getFieldKeys().add("isquit");
		}
		// 退出组织
		if (!fieldKeys.contains("quitorg")) {
			e.getFieldKeys().add("quitorg");
		}
		// 范围
		if (!fieldKeys.contains("scope")) {
			e.getFieldKeys().add("scope");
		}
		// 退出组织分录
		if (!fieldKeys.contains("entryentity")) {
			e.getFieldKeys().add("entryentity");
		}
		//供应商所在组织--用于判断构建指定供应商通用的供应商资质组织
		e.getFieldKeys().add("supplier.createorg");
		// 供应商
		fieldKeys.add("supplier.id");
		// 供应商名称
		fieldKeys.add("supplier.name");
		// 组织
		fieldKeys.add("org");
		// 组织
		fieldKeys.add("org.id");
		// 组织
		fieldKeys.add("org.name");
		// 退出组织
		fieldKeys.add("checknodeids");
		// 退出组织
		fieldKeys.add("checknodeids_tag");
		// 是否禁用供应商
		fieldKeys.add("disablesupplier");
	}

	/**
	 * Sees only bills that passed the registered validator. The first bill whose supplier pk is 0
	 * sets cancel with a message and returns, so the rest of the batch is not looked at.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject obj = extendedDataEntity.getDataEntity();
			// An unset supplier is detected here by a pk value of 0 after the cast to long.
			long supplierId = (long) obj.getDynamicObject("supplier").getPkValue();

			if (supplierId == 0) {
				e.cancel = true;
				e.setCancelMessage(ResManager.loadKDString("供应商为空，不能进行处理。", "SrmSupQuitAuditOp_0", "scm-srm-opplugin", new Object[0]));
				return;
			}
		}

	}

	/**
	 * For each bill, the exit routine is called with the entity key "srm_supquit" and the bill pk.
	 * A false "succed" entry throws KDBizException carrying the routine's "message", which aborts
	 * the operation for the whole batch. Only a bill that got past this check has auditstatus set
	 * to the AUDIT enum value.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject obj : dataEntities) {
			// 源单ID
			long billId = (long) obj.getPkValue();
			// 调用供应商退出公共方法
			Map<String, Object> resultMap = SrmCategoryLibUtil.exitFromCategoryLib("srm_supquit", billId);
			if (!(boolean) resultMap.get("succed")) {
				throw new KDBizException(
						ResManager.loadResFormat(
								ResManager.loadKDString("审核操作失败，错误原因：%1", "SrmSupQuitAuditOp_1", "scm-srm-opplugin",
										new Object[0]),
								"SrmSupQuitAuditOp_1", "scm-srm-opplugin", new Object[] { resultMap.get("message") }));
			}
			obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT.getValue());

		}

	}

	/**
	 * Per-bill work happens inside the loop: EAS update, qualification id collection and org
	 * unassignment. Supplier status, qualification status and disabling are applied once after the
	 * loop from the accumulated lists and sets.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Long> srmSupplierPkIds = new ArrayList<>();
		// Compared as a string against "B" in several places, so any other value skips the
		// qualification and assignment work. The rest still runs: the EAS update, the srm supplier
		// status update and disabling.
		Object supmanagerparam = ParamUtil.getParamObj(ParamUtil.SRM_APPID, "supmanagerparam");
		//[供应商]资质分类组织
		Set<Long> supplierQualifyIdSet = new HashSet<Long>(16);
		//禁用
		Set<Long> disableSupplierQualifyIdSet = new HashSet<Long>(16);
		// Sets deduplicate ids when several bills name the same supplier. The srm and master
		// supplier sets are filled only by full-scope bills flagged disablesupplier; the
		// qualification set is filled only under "B".
		Set<Long> disableSrmSupplierIdSet = new HashSet<Long>(16);
		Set<Long> disableMasterBdSupplierIdSet = new HashSet<Long>(16);
		for (DynamicObject bill : dataEntities) {
			// Created fresh for each bill, so each updateEASSupStatus call carries only this
			// bill's supplier number and org numbers.
			Map<String, Object> param = new HashMap<>();
			Set<String> numberSet = new HashSet<>();
			Set<String> orgNumber = new HashSet<>();
			// 组织
			Long org_id = bill.getLong("org_id");
			// 供应商[供应商引入界面]
			long srmSupplierId = bill.getLong("supplier.id");
			//是否禁用供应商[统一供应商档案]
			boolean disablesupplier = bill.getBoolean("disablesupplier");
			// 组织
			DynamicObject org_obj = bill.getDynamicObject("org");
			//供应商
			DynamicObject bdSupplier = bill.getDynamicObject("supplier.supplier");
			// Stays 0 when the srm supplier has no linked bd_supplier; numberSet then stays empty
			// for the EAS update.
			long masterBdSupplierId = bdSupplier == null ? 0L : bdSupplier.getLong("id");
			//供应商创建组织
			Long createOrgId = bill.getLong("supplier.createorg.id");

			if (bdSupplier != null) {
				// 供应商编码
				String bdSupplierNumber = bdSupplier.getString("number");
				numberSet.add(bdSupplierNumber);
			}

			// Defaults to "0" and becomes "1" only for a full-scope bill.
			param.put("quit", "0");

			if ("1".equals(bill.getString("scope"))) {
				// 全部退出
				param.put("quit", "1");
				// 采购门户[供应商管理]单据状态改为已审批
				srmSupplierPkIds.add(bill.getLong("supplier_id"));


				//参数-供应商管理 走 B ；供应商管理走 A
				if ("B".equals(supmanagerparam.toString())) {
					//全部退出-退出所有采购组织的组织
					//1.修改供应商资质的合作状态[为退出关联供应商时不需要更新状态]
					DynamicObjectCollection srm_supplier_qualifyhouse = QueryServiceHelper.query("srm_supplier_qualifyhouse", "id",
							new QFilter[] {new QFilter("srmsupplier", "=", srmSupplierId)});
					// Takes every qualification record of this srm supplier, whatever org created
					// it.
					for (DynamicObject data : srm_supplier_qualifyhouse) {
						supplierQualifyIdSet.add(data.getLong("id"));
						if (disablesupplier) {
							disableSupplierQualifyIdSet.add(data.getLong("id"));
						}
					}

					//2.退出统一供应商档案的所有采购组织
					List<Long> assignOrgIdList = assignQueryByData(masterBdSupplierId, createOrgId);
					// assignQueryByData yields null when the response has no entry for this
					// supplier; this guard then skips cancelAssign.
					if (assignOrgIdList != null && !assignOrgIdList.isEmpty()) {
						cancelAssign(masterBdSupplierId, new HashSet<>(assignOrgIdList));
					}
				}

				//是否禁用供应商
				if (disablesupplier) {
					disableSrmSupplierIdSet.add(srmSupplierId);
					disableMasterBdSupplierIdSet.add(masterBdSupplierId);
				}
			} else {
				// Collects the quitorg number of each entry row flagged isquit. For example, rows
				// (isquit=true, org number 01) and (isquit=false, org number 02) add only "01".
				DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
				entryCol.stream().forEach(entry -> {
					if (entry.getBoolean("isquit")) {
						DynamicObject quitorg = entry.getDynamicObject("quitorg");
						orgNumber.add(quitorg.getString("number"));

					}
				});
				//部分退出
				//参数-供应商管理 走 B ；供应商管理走 A
				if ("B".equals(supmanagerparam.toString())) {
					// checknodeids_tag is a comma-separated id list; for example, "100,200" gives
					// {100, 200}.
					Set<Long> orgTreeSet = new HashSet<>(16);
					String checknodeids_tag = bill.getString("checknodeids_tag");
					for (String orgTreeId : checknodeids_tag.split(",")) {
						orgTreeSet.add(Long.parseLong(orgTreeId));
					}

					//组织详细信息
					DynamicObjectCollection bos_org = QueryServiceHelper.query("bos_org", "id,number", new QFilter[] {new QFilter("id", "in", orgTreeSet)});

					// Org numbers from the checked tree are merged with those from the entry rows,
					// and the set drops duplicates.
					for (DynamicObject data : bos_org) {
						orgNumber.add(data.getString("number"));
					}

					if ("B".equals(supmanagerparam.toString())) {
						// Unlike the full-scope query, this one is narrowed to qualification
						// records whose createorg is one of the checked orgs.
						DynamicObjectCollection srm_supplier_qualifyhouse = QueryServiceHelper.query("srm_supplier_qualifyhouse", "id",
								new QFilter[] {new QFilter("srmsupplier", "=", srmSupplierId).and("createorg", "in", orgTreeSet)});
						for (DynamicObject data : srm_supplier_qualifyhouse) {
							supplierQualifyIdSet.add(data.getLong("id"));
							if (disablesupplier) {
								disableSupplierQualifyIdSet.add(data.getLong("id"));
							}
						}
					}

					//退出组织
					if (!orgTreeSet.isEmpty()) {
						// Cancels the master supplier's assignment only for the checked orgs,
						// leaving its other assignments in place.
						cancelAssign(masterBdSupplierId, orgTreeSet);
					}

				}


			}
			// For example, a full-scope bill for supplier number S01 sends quit "1", numbers {S01}
			// and an empty org set. A partial bill sends quit "0" and the collected org numbers.
			param.put("numbers", numberSet);
			param.put("operate", "disable");
			param.put("org", orgNumber);
			// 更新供应商退出EAS引出表状态
			SrmApproveUtil.updateEASSupStatus(param);
		}

		// 更新供应商管理状态
		SrmApproveUtil.updateSupplierStatus(srmSupplierPkIds);

		// Runs once for the qualification ids collected from all bills.
		if ("B".equals(supmanagerparam.toString())) {
			//参数-供应商管理 走 B ；供应商管理走 A
			//更新供应商资质分类-更新状态/[统一供应商档案(虚拟)-禁用]
			updateSupplierStatus(supplierQualifyIdSet);
		}

		//[采购市场]统一供应商档案（仅禁用）
		disableSupplier(disableMasterBdSupplierIdSet, disableSrmSupplierIdSet, disableSupplierQualifyIdSet);

	}

	//[采购市场]统一供应商档案（仅禁用）

	private void disableSupplier(Set<Long> disableMasterBdSupplierIdSet, Set<Long> disableSrmSupplierIdSet, Set<Long> disableSupplierQualifyIdSet) {

		// All five variables are set to "true". Each executeOperate below receives its own copy of
		// the option.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
		option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
		option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
		option.setVariableValue("ignorewarn", String.valueOf(Boolean.TRUE));
		option.setVariableValue("ignoreinteraction", String.valueOf(Boolean.TRUE));
		//1.禁用[供应商]
		OperationServiceHelper.executeOperate("disable", "srm_supplier", disableSrmSupplierIdSet.toArray(), option.copy());

		//2.禁用[供应商资质分类]
		OperationServiceHelper.executeOperate("disable", "srm_supplier_qualifyhouse", disableSupplierQualifyIdSet.toArray(), option.copy());

		//3.[采购市场]统一供应商档案（仅禁用）
		Set<Long> disableBdSupplierIdSet = new HashSet<>(16);
		// Reads the qualification records being disabled to collect the bd_supplier id in their
		// "supplier" field.
		DynamicObjectCollection srm_supplier_qualifyhouse = QueryServiceHelper.query("srm_supplier_qualifyhouse", "supplier_status,srmsupplier.supplier,supplier", new QFilter[] {new QFilter("id", "in", disableSupplierQualifyIdSet)});
		for (DynamicObject data : srm_supplier_qualifyhouse) {
			long bdSupplierId = data.getLong("supplier");//实际供应商
			disableBdSupplierIdSet.add(bdSupplierId);
		}

		//[采购市场]供应商管理-是否禁用供应商基础档案
		disableBdSupplierIdSet.addAll(disableMasterBdSupplierIdSet);

		// The bd_supplier disable runs in a new transaction, separate from the surrounding one.
		try (TXHandle h = TX.requiresNew()) {
			OperationServiceHelper.executeOperate("disable", "bd_supplier", disableBdSupplierIdSet.toArray(), option.copy());
		}

	}

	/*
	 * 更新供应商资质分类
	 */
	private void updateSupplierStatus(Set<Long> supplierQualifyIdSet) {

		// Uses full objects from BusinessDataServiceHelper.load because the records are changed
		// and saved. Each loaded record gets the quit status. Its own "supplier" is also marked
		// quit only when the master id is nonzero and differs: master 10 with actual 20 adds 20;
		// master 10 with actual 10, or master 0, adds nothing.
		Set<Long> supplierIdSet = new HashSet<>(16);
		DynamicObject[] srm_supplier_qualifyhouse = BusinessDataServiceHelper.load(
				"srm_supplier_qualifyhouse", "supplier_status,srmsupplier.supplier,supplier", new QFilter[] {new QFilter("id", "in", supplierQualifyIdSet)});
		for (DynamicObject data : srm_supplier_qualifyhouse) {
			data.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_QUIT);
			long masterBdSupplierId = data.getLong("srmsupplier.supplier.id");//统一供应商档案
			long bdSupplierId = data.getLong("supplier.id");//实际供应商
			if (masterBdSupplierId != 0 && masterBdSupplierId != bdSupplierId) {
				//统一供应商档案(非虚拟)[采购市场]
				supplierIdSet.add(bdSupplierId);
			}
		}
		SaveServiceHelper.save(srm_supplier_qualifyhouse);

		// The bd_supplier status writes run in a new transaction, separate from the surrounding
		// one.
		try (TXHandle h = TX.requiresNew()) {
			DynamicObject[] bd_suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,status,enable,bankaccount,supplier_status", new QFilter[] {new QFilter("id", "in", supplierIdSet)});
			for (DynamicObject bd_supplier : bd_suppliers) {
				bd_supplier.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_QUIT);
			}
			SaveServiceHelper.save(bd_suppliers);
		}


	}

	/*
	 * 退出采购组织：解除供应商与组织的关联关系
	 */
	private void cancelAssign(Long dataId, Set<Long> orgIds) {
		// Cancels the assignment of one bd_supplier from the given orgs inside a new transaction.
		try (TXHandle h = TX.requiresNew()) {
			Set<Long> dataIds = new HashSet<Long>(16);
			dataIds.add(dataId);
			BaseDataServiceHelper.cancelAssign("bd_supplier", dataIds, orgIds);
		}
	}

	/*
	 * 通过供应商ID  查询供应商下的所有采购组织
	 */
	private List<Long> assignQueryByData(Long dataId, Long orgId) {
		List<Long> dataIds = new ArrayList<>();
		dataIds.add(dataId);
		// Queries the assignments of this single bd_supplier, using the supplier's create org. The
		// result is the org id list mapped to dataId, or null when that key is absent.
		AssignQueryResponse assignQueryResponse = BaseDataServiceHelper.assignQueryByData(dataIds, "bd_supplier", orgId, "sys");
		// 直接分配的组织
		Map<Long, List<Long>> data = assignQueryResponse.getData();
		return data.get(dataId);

	}

	/**
	 * Bills that fail this validator are left out of getValidExtDataEntities and so never reach
	 * the supplier check.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SrmSupQuitAuditValidator());
	}

	/**
	 * Adds supplierId only when no org above orgId in view "02", nor any org on orgId's level
	 * there, has an audited srm_supcategory row for it.
	 */
	private void addSrmDisableIds(Long orgId, Long supplierId, List<Long> srmSupplierPkIds) {

		List<Long> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("02", orgId);

		QFilter qFilter1 = new QFilter("org", "=", orgId).and(new QFilter("view.number", "=", "02"));
		DynamicObject bos_org_structure = QueryServiceHelper.queryOne("bos_org_structure", "id,org,level,view", new QFilter[] { qFilter1 });
		if(Objects.nonNull(bos_org_structure)) {
			int level = bos_org_structure.getInt("level");
			List<Long> orgByLevel = OrgUnitServiceHelper.getOrgByLevel("02", level,false,false);
			allSuperiorOrgs.addAll(orgByLevel);
		}

		//如无上级组织，直接返回
		if(CollectionUtils.isEmpty(allSuperiorOrgs))
			return;

		allSuperiorOrgs.remove(orgId);
		//判断上级组织有没有邀请该供应商
		boolean exists = QueryServiceHelper.exists("srm_supcategory", new QFilter[] {
				new QFilter("org.id", "in", allSuperiorOrgs).and(new QFilter("supplier", "=", supplierId)).and(new QFilter("auditstatus", "=", "1")) });

		if(!exists) {
			srmSupplierPkIds.add(supplierId);
		}

	}
}
