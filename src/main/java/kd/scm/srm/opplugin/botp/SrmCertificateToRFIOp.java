/*
 * Fills the RFI entry rows of each bill produced by a conversion into srm_issuerfi. Rows come from
 * the RFI content configured for the bill's business type and organization. When that
 * configuration returns nothing, every enabled content record with status C in pbd_rficontent is
 * used instead, ordered by sequence number. New rows are appended after any rows the entry already
 * holds.
 */
package kd.scm.srm.opplugin.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.RfiVisibleUtil;

/**
 * 
 * @描述: 企业认证信息表推送RFI 以及企业认证申请推送RFI
 * 
 */
public class SrmCertificateToRFIOp extends AbstractConvertPlugIn {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		// 获取转换后的表单数据
		ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("srm_issuerfi");
		// 循环赋值
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			long orgId = bill.getLong("org.id");
			// 业务类型
			long bizTypeId = bill.getLong("biztype.id");
			// This result decides the branch below: when it is non-empty, the default query is
			// skipped and the sorted list stays empty.
			DynamicObjectCollection rfiConfigContents = RfiVisibleUtil.queryRfiContentByBiztype(bizTypeId, orgId);
		
			DynamicObjectCollection defaultRfiConfigContents = null;
			
			// 排序后的集合
			List<DynamicObject> sortRfiConfigContents = new ArrayList<>();

			// 业务类型不存在候选集数据
			if(rfiConfigContents.isEmpty()) {
				// 基础资料默认候选集数据
				defaultRfiConfigContents = QueryServiceHelper.query("pbd_rficontent", "id,name,seqnumber", new QFilter[] {
						new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C")) }, "seqnumber");
				
				// 按序号排序转list
				try {
					// Sequence numbers are compared as integers, so "2" comes before "10". If a
					// value does not parse, the exception keeps the order the query returned.
					sortRfiConfigContents = defaultRfiConfigContents.stream().sorted((x,y)->Integer.parseInt(x.getString("seqnumber"))-Integer.parseInt(y.getString("seqnumber"))).collect(Collectors.toList());
				} catch (Exception numberFormatException) {
					sortRfiConfigContents = defaultRfiConfigContents;
				}

			}

			DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");

			// 候选集已启用
			if (!rfiConfigContents.isEmpty()) {
				
				for (DynamicObject data : rfiConfigContents) {
					DynamicObject newRow = entryentity.addNew();
					// Configured rows carry their own required flag and description, read from the
					// configuration's entry fields.
					newRow.set("rficontent_id", data.get("entryentity.rficontent"));
					newRow.set("required", data.getBoolean("entryentity.required"));
					newRow.set("rfidesc", data.getString("entryentity.rfidesc"));
				}
			// 候选集未启用
			} else if (!sortRfiConfigContents.isEmpty()) {
				for (DynamicObject data : sortRfiConfigContents) {
					DynamicObject newRow = entryentity.addNew();
					newRow.set("rficontent_id", data.getLong("id"));
					// Default content has no required setting of its own, so each of its rows is
					// marked not required and gets no description.
					newRow.set("required", false);
				}
			}

		}
	}

}
