/*
 * Checks, before a sample inspection is submitted, that its linked sample notice has been
 * confirmed. validate reads the aptitudeno and notifyno references of each row. With no aptitude
 * reference, the local sampleNotifyHaveCfm handles a non-zero notice id; otherwise the shared
 * SrmBillVerifyUtil check gets both ids. Both checks answer with a map holding "succed" and
 * "message", and a false "succed" turns the message into an error on that row.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;

/**
 * @Description 送样考察提交校验
 */
public class SrmSampleExamSubmitValidator extends AbstractValidator {

	/**
	 * Asks the framework to load the header and entry fields that the checks may read, on top of
	 * the base set.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> fieldKeys = super.preparePropertys();
		fieldKeys.add("biztype");
		fieldKeys.add("auditopinion");
		fieldKeys.add("auditstatus");
		fieldKeys.add("supplier");
		fieldKeys.add("aptitudeno");
		fieldKeys.add("org");
		fieldKeys.add("entryentity.category");
		fieldKeys.add("entryentity.material");
		fieldKeys.add("entryentity.senddate");
		fieldKeys.add("entryentity.arrivaldate");
		fieldKeys.add("entryentity.testdate");
		fieldKeys.add("notifyno");
		return fieldKeys;
	}
	
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			long aptitudeId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("aptitudeno"));
			long notifyId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("notifyno"));// 送样通知单id
			
			// When both the aptitude id and the notice id are 0, no check runs and the row passes.
			if(0 == aptitudeId){// 无申请单时，按照简单流程处理
				// 存在送样通知单时，送样通知单要为确认状态
				if(0 != notifyId){
					Map<String, Object> resultMap = sampleNotifyHaveCfm(notifyId);
					if(!(Boolean)resultMap.get("succed")){
						this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
					}
				}
			}else{// 有申请单时，校验送样通知单是否已确认
				Map<String, Object> resultMap = SrmBillVerifyUtil.sampleNotifyHaveCfm(aptitudeId, notifyId);
				if(!(Boolean)resultMap.get("succed")){
					this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
				}
			}
		}
	}

	/**
	 * 校验送样通知单是否需要确认
	 * 当前提交的送样通知单为非确认状态时进行提示，不能进行提交操作。
	 * 查询所有供应商未确认的送样通知单。如果未确认的送样通知单不为空，那么需要提示。
	 * @param simpleNotifyId 送样通知单id
	 */
	public Map<String, Object> sampleNotifyHaveCfm(long simpleNotifyId){
		// The map starts as a success with an empty message; only a non-empty list of bill numbers
		// below flips it.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");
		
		StringBuilder billNo = new StringBuilder();
		// Only notices whose cfmstatus is "A" are collected; the error text reports these as not
		// confirmed by the supplier.
		QFilter simpleQfilter = new QFilter("cfmstatus", "in", "A");
		// An id of -1 scans every notice, ordered by billno, and a positive id narrows the query
		// to that one notice. An id of 0 or any other negative value runs no query, so the result
		// stays a success.
		if(simpleNotifyId == -1){// 不存在送样通知单的时候，查询所有供应商未确认的送样通知单。
			try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
									"srm_samplenotify"
									,"billno"
									,new QFilter[]{simpleQfilter}
									,"billno")){
				dataSet.forEach(row -> {
					billNo.append(row.getString("billno")).append('、');
				});
			}
		}else if(simpleNotifyId > 0){// 存在送样通知单的时候，直接使用送样通知单的主键id即可。
			simpleQfilter.and("id", "=", simpleNotifyId);
			try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
									"srm_samplenotify"
									,"billno"
									,new QFilter[]{simpleQfilter}
									,"id")){
				dataSet.forEach(row -> {
					billNo.append(row.getString("billno")).append('、');
				});
			}
		}
		
		if(null == billNo || billNo.length() <= 0){
			resultMap.put("succed", Boolean.TRUE);
			return resultMap;
		}else{
			// Numbers are joined with '、' and the trailing separator is cut off, e.g. "N1、N2、"
			// becomes "N1、N2", which then fills the %1 placeholder.
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", 
					ResManager.loadResFormat(
							ResManager.loadKDString(
									"以下送样通知单：%1 供应商未确认，不能提交，\n 如果不需要，请删除送样通知单。",
									"SrmSampleExamSubmitValidator_0",
									"scm-srm-opplugin")
	                , "SrmBillVerifyUtil_18", "scm-srm-common", 
	                billNo.subSequence(0, billNo.length() -1).toString()));
		}
		return resultMap;
	}
}
