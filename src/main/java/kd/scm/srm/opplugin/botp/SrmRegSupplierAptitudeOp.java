/*
 * Prepares supplier qualification review bills produced by a conversion into srm_aptitudeexam. A
 * bill linked to a certification application is marked as supplier introduction and takes several
 * things from that application: its business type, that type's flags, its access nodes when the
 * new access flow is on, and its category rows when category configuration is on for the bill's
 * organization. A bill with no linked application is marked as introduction only when the
 * supplier's registration type is "0".
 */
package kd.scm.srm.opplugin.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.util.AccessNodeUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

/**
 * 注册供应商推送供应商业务单据，增加业务类型分录
 */
public class SrmRegSupplierAptitudeOp extends AbstractConvertPlugIn{
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        
    	 // 获取转换后的表单数据
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("srm_aptitudeexam");
        for(ExtendedDataEntity extendedDataEntity:extendedDataEntities) {
        	//供应商资质审查申请单
        	DynamicObject bill = extendedDataEntity.getDataEntity();
        	//认证申请单ID判断此单据有没有关联的认证申请单
        	DynamicObject certificationapply=bill.getDynamicObject("certifiapply");
        	String regtype=bill.getString("supplier.regtype");
        	DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        	long org=bill.getLong("org_id");
        	if(certificationapply!=null) {
        		//供应商引入
        		bill.set("type", "0");
        		// The query flattens the application's category entry, so it returns one row per
        		// category line, and each row repeats the business type.
        		DynamicObjectCollection collection=QueryServiceHelper.query("srm_certificationapply","biztype,categoryentity.category category,categoryentity.material material,categoryentity.categorytype categorytype",
                         new QFilter[] { new QFilter("id", "=", certificationapply.getPkValue())});
        		if(collection!=null && !collection.isEmpty()) {
        		  // Existing category rows are cleared only when the application is found;
        		  // otherwise the mapped rows stay.
        		  entryentity.clear();
        		  // Taking the business type from the first row is enough, because every row
        		  // repeats the same header value.
        		  Long bizTypeId=collection.get(0).getLong("biztype");
        		  bill.set("entertype_id",bizTypeId);
        		  DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(collection.get(0).getLong("biztype"), "srm_biztype");
				  if (SrmCommonUtil.enableNewAccessFlow()) {
					  DynamicObjectCollection nodeApList = bill.getDynamicObjectCollection("entry_node");// 准入节点
					  DynamicObjectCollection nodeTypeList = bizType.getDynamicObjectCollection("entryentity");// 业务类型节点
					  // Access nodes keyed by the bill number they point at, as the lookups below
					  // use them. The bill's own node is removed next so the bill never lists
					  // itself.
					  Map<String,DynamicObject> mandNumbeMap=AccessNodeUtil.getNodeNumberMap(null, "1");
					  mandNumbeMap.remove("srm_aptitudeexam");// 移除单据本身的准入节点
					  if (nodeTypeList != null && !nodeTypeList.isEmpty()) {// 业务类型包含非必传的准入节点
					  for (DynamicObject nodeType : nodeTypeList) {
							DynamicObject node = nodeType.getDynamicObject("accessnode");
							String billnumber=node.getString("bizobject_id");
							// Example: the business type has nodes A and B, and the map holds B, C
							// and this bill's own node. After the removal, A is added here and B
							// is skipped. The loop below then adds B and C, so each node appears
							// once.
							DynamicObject temp=mandNumbeMap.get(billnumber);
							if(temp==null) {//非必传对象中移除业务类型包含的非必传单据
								DynamicObject newnode = nodeApList.addNew();
								newnode.set("accessnode_id", node.getLong("id"));
							}
						}
					}
						for (DynamicObject node:mandNumbeMap.values()) {//加上必传的准入节点
						DynamicObject newnode = nodeApList.addNew();
						newnode.set("accessnode_id", node.getLong("id"));
						}
				  }
				  // These five flags are copied whether or not the new access flow is on.
				  bill.set("ischgflow",bizType.getString("ischgflow"));
				  bill.set("isscene",bizType.getString("isscene"));
				  bill.set("issample",bizType.getString("issample"));
				  bill.set("ismaterial",bizType.getString("ismaterial"));
				  bill.set("isapprove",bizType.getString("isapprove"));
				  if(SrmCategoryConfigUtil.isCategoryConfig(org)) {
        		   for(DynamicObject cer:collection) {
        			// One category row is added per query row, and isenter, orgstatus and
        			// categorystatus get fixed starting values.
        			DynamicObject addNew = entryentity.addNew();
 					addNew.set("category_id", cer.getLong("category"));
 					addNew.set("material_id", cer.getLong("material"));
 					addNew.set("categorytype", cer.getString("categorytype"));
 					addNew.set("isenter", "1");
 					addNew.set("orgstatus", "9");
 					addNew.set("categorystatus", "9");
        		      }
        		   }
        		 }
        	}else if("0".equals(regtype)) {
        		//供应商引入
        		bill.set("type", "0");
        	}
        }
    }

}
