/*
 * Directly approves or rejects score reports, one evaluation task at a time. Reports are first
 * grouped by task bill id. A report whose id already has a "1" marker in the application cache is
 * left out, and a newly marked one is given a cache entry with a timeout argument of 10. Each
 * task's group is then handled under a distributed lock: an approval message, review and approval
 * through the list service, and for an agreement a supplier grade sync and a check of the group
 * evaluation plan. After the transaction, the scene records are written back for every entity of
 * the operation.
 */
package kd.scm.srm.opplugin;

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
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.service.list.SrmScoreRptListService;

/**
 * 绩效得分报告直接审批
 */
public final class SrmScoreRptDirectApproveOp extends AbstractOperationServicePlugIn {

    // 策略：应用级别
    protected IAppCache scoredirectapprove = AppCache.get("scoredirectapprove");
    /**
     * Created lazily by getServiceRpt and reused for every task group in this plugin instance.
     */
    private SrmScoreRptListService srmScoreRptListService;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("taskbillid");
        e.getFieldKeys().add("bizstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 按评估任务分组，每组在分布式锁内处理
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<Long, List<Object>> reportMap = new HashMap<>(16);
        for (DynamicObject data : dataEntities) {
            long taskbillid = data.getLong("taskbillid");
            long id = data.getLong("id");//得分报告id
            // A new list is stored in the map only when a report passes the cache check. A task
            // whose reports are all already marked gets no entry and is not processed.
            List<Object> pkList = reportMap.get(taskbillid);
            if (pkList == null) {
                pkList = new ArrayList<>(10);
            }
            // 针对当前的单据加锁，防止重复处理
            String lockKey = "/scm/srm/opplugin/directapprove/" + id;
            String key = scoredirectapprove.get(lockKey, String.class);
            if(!"1".equals(key)){
                // The marker is not removed after processing. It only lapses through the cache
                // timeout, so a repeat request before then skips the report.
                scoredirectapprove.put(lockKey,"1",10);
                //数据实体id
                pkList.add(data.getPkValue());
                reportMap.put(taskbillid, pkList);
            }
        }
        for (Map.Entry<Long, List<Object>> entry : reportMap.entrySet()) {
            Long taskbillid = entry.getKey();
            List<Object> pkList = entry.getValue();
            String lockKey = "/scm/srm/opplugin/directapprove/" + taskbillid;
            // One distributed lock per evaluation task serializes concurrent approvals of the same
            // task. The finally block releases it even if handling throws.
            DLock lock = DLock.create(lockKey);
            lock.lock();
            try {
                String operationKey = e.getOperationKey();
                handleScoreRptDirectApprove(pkList, operationKey);
            } finally {
                lock.unlock();
            }
        }
    }

    private void handleScoreRptDirectApprove(List<Object> pkList, String operationKey) {
        // 获取审批意见
        Map<String, String> variables = operateOption.getVariables();
        String cfmOption = "";
        if (variables.containsKey("cfmOption")) {
            cfmOption = operateOption.getVariableValue("cfmOption");
        }

        HashMap<String, Object> returnData = new HashMap<>(16);
        returnData.put("cfmOption", cfmOption);

        // 获取到操作标识是同意是不同意
        if (operationKey.equals("directapprove_exec")) {
            returnData.put("result", "agree");
        } else {
            returnData.put("result", "reject");
        }
        SrmScoreRptListService serviceRpt = getServiceRpt();
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        Object[] primaryKeyValues = pkList.toArray(new Object[pkList.size()]);
        // 1.消息提醒
        OperationServiceHelper.executeOperate("sendapprovemsg", "srm_scorerpt", primaryKeyValues, option.copy());
        // 2.进行审批
        serviceRpt.dealReviewReurnData(returnData, primaryKeyValues, true);
        serviceRpt.dealApproveReurnData(returnData, primaryKeyValues, true);

        // 判断审批操作是同意还是拒绝
        Object resultValue = returnData.get("result");
        // The decision is read back from returnData after the service calls, not from the
        // operation key.
        if (Objects.nonNull(resultValue) && "agree".equals(resultValue.toString())) {
            // 3.如果是同意就同步供应商等级
            OperationServiceHelper.executeOperate("synsupgrade", "srm_scorerpt", primaryKeyValues, option.copy());
            writeBackGroupEvaPlanCalStatus(pkList);
        }
    }

    protected SrmScoreRptListService getServiceRpt() {
        if (Objects.isNull(srmScoreRptListService)) {
            srmScoreRptListService = new SrmScoreRptListService();
            return srmScoreRptListService;
        }
        return srmScoreRptListService;
    }
    
    private void writeBackGroupEvaPlanCalStatus(List<Object> pkList) {
    	if(pkList == null || pkList.isEmpty()) {
    		return;
    	}
    	
		// Every report in pkList shares one task bill id because of the grouping above, so the
		// first report is enough to find the plan.
		DynamicObject curBill = QueryServiceHelper.queryOne("srm_scorerpt", "id,taskbillid", new QFilter[] {
			new QFilter("id", QCP.equals, pkList.get(0))
		});
		long taskbillid = curBill.getLong("taskbillid");
		
		DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan", "id,groupevaplanno", new QFilter[] {
			new QFilter("id", QCP.equals, taskbillid)
		});
		// The task id is looked up as an evaluation plan first and as a batch evaluation plan if
		// none is found. A group plan number of null or 0 means there is no group plan to update.
		if(srm_evaplan == null) {
			srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch", "id,groupevaplanno", new QFilter[] {
				new QFilter("id", QCP.equals, taskbillid)
			});
		}
		if(srm_evaplan != null) {
			Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
			if(groupevaplanno != null && groupevaplanno != 0) {
				//回写评估计划状态
				writeBackGroupEvaPlanCalStatus(groupevaplanno);
			}
			
		}
    }
    
    private void writeBackGroupEvaPlanCalStatus(Long groupevaplanno) {
		// The group plan is marked ready for summary calculation only when none of its plans has
		// bizstatus "A" or "B" and every score report of those plans is in "G" or "Z". For
		// example, plans in "C" with reports in "G" and "Z" set the flag, while one report in "E"
		// blocks it.
		DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,bizstatus,groupevaplanno", new QFilter[] {
			new QFilter("groupevaplanno", QCP.equals, groupevaplanno)
		});
		if(srm_evaplan == null || srm_evaplan.isEmpty()) {
			// Plans are taken from srm_evaplan, or from srm_evaplan_batch when none match there.
			srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch", "id,bizstatus,groupevaplanno", new QFilter[] {
				new QFilter("groupevaplanno", QCP.equals, groupevaplanno)
			});
		}
		boolean writeBack = true;
		Set<Long> evaplanIds = new HashSet<>(16);
		for(DynamicObject evaplan: srm_evaplan) {
			String bizstatus = evaplan.getString("bizstatus");
			if("A".equals(bizstatus) || "B".equals(bizstatus)) {
				writeBack = false;
			}
			long evaplanId = evaplan.getLong("id");
			evaplanIds.add(evaplanId);
		}
		
		
		DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "id,bizstatus", new QFilter[] {
			new QFilter("taskbillid", QCP.in, evaplanIds)
		});
		// The first report outside "G" and "Z" decides the result, so the loop stops there.
		for(DynamicObject scorerpt: srm_scorerpt) {
			String bizstatus = scorerpt.getString("bizstatus");
			if(!"G".equals(bizstatus) && !"Z".equals(bizstatus)) {
				writeBack = false;
				break;
			}
		}
		
		if(writeBack) {
			DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan", "id,billno,billstatus,cansumcalculate", new QFilter[] {
				new QFilter("id", QCP.equals, groupevaplanno)
			});
			// The flag is saved directly through SaveServiceHelper, not through a bill operation,
			// so no operation validators or plugins run for it.
			groupevaplan.set("cansumcalculate", "1");
			SaveServiceHelper.save(new DynamicObject[] {groupevaplan});
		}
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 写回评估单上的现场评估记录
        OperationServiceHelper.executeOperate("writebackscene", "srm_scorerpt", e.getDataEntities(), null);
    }
}
