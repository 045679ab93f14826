package kd.scm.srm.service.list;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Review and approval of score reports (srm_scorerpt) from the report list. returnData holds
 * "result" ("agree" or "reject") and the opinion "cfmOption". Results: A pending, B agreed,
 * C rejected; an approved report gets business status G and its supplier grade.
 */
public class SrmScoreRptListService {

    /** Records the review (trialresult, reviewer, reviewdate, suggestion) of reports still pending review. */
    public void dealReviewReurnData(Map<String, Object> returnData, Object[] pks, boolean direct) {
        DynamicObject[] rpts = load(pks);
        for (DynamicObject rpt : rpts) {
            String trialresult = rpt.getString("trialresult");
            if (trialresult != null && !"A".equals(trialresult)) {
                continue;
            }
            rpt.set("trialresult", result(returnData));
            rpt.set("reviewer", RequestContext.get().getCurrUserId());
            rpt.set("reviewdate", TimeServiceHelper.now());
            rpt.set("suggestion", returnData.get("cfmOption"));
        }
        SaveServiceHelper.save(rpts);
    }

    /**
     * Records the approval (auditresult, approver, approvedate, auditopinion) of reports agreed in
     * review, or of any pending report when approved directly. Agreed: status G, supgrade the
     * audited grade or else the calculated one.
     */
    public void dealApproveReurnData(Map<String, Object> returnData, Object[] pks, boolean direct) {
        DynamicObject[] rpts = load(pks);
        String result = result(returnData);
        for (DynamicObject rpt : rpts) {
            if ("B".equals(rpt.getString("auditresult")) || (!direct && !"B".equals(rpt.getString("trialresult")))) {
                continue;
            }
            rpt.set("auditresult", result);
            rpt.set("approver", RequestContext.get().getCurrUserId());
            rpt.set("approvedate", TimeServiceHelper.now());
            rpt.set("auditopinion", returnData.get("cfmOption"));
            if ("B".equals(result)) {
                rpt.set("bizstatus", "G");
                rpt.set("supgrade", rpt.getDynamicObject("auditgrade") != null ? rpt.get("auditgrade") : rpt.get("calgrade"));
            }
        }
        SaveServiceHelper.save(rpts);
    }

    private static String result(Map<String, Object> returnData) {
        return "agree".equals(String.valueOf(returnData.get("result"))) ? "B" : "C";
    }

    private static DynamicObject[] load(Object[] pks) {
        return BusinessDataServiceHelper.load("srm_scorerpt", "id,bizstatus,trialresult,reviewer,reviewdate,suggestion,auditresult,approver,approvedate,auditopinion,auditgrade,calgrade,supgrade",
                new QFilter("id", "in", pks).toArray());
    }
}
