/*
 * Supplier management bills are checked here; the result is either a boolean or a map built by
 * SrmCommonUtil.result, and the callers decide how to report failures. The aptitude checks form a
 * chain: verifyAptitudeNo loads the exam, lets verifyAptitudeState judge its status, and only then
 * looks up FLOW_FLAGS for the step the calling bill stands for. The other checks stand alone and
 * only read data.
 */
package kd.scm.srm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Checks shared by the validators of the access, quit, category and blacklist bills. Result maps
 * hold a Boolean "succed" and a String "message".
 */
public class SrmBillVerifyUtil {
    /** The flag of the aptitude exam (srm_aptitudeexam) that asks for each follow-up bill (old flow). */
    private static final Map<String, String> FLOW_FLAGS = new HashMap<>(16);

    static {
        FLOW_FLAGS.put("srm_sceneexam", "isscene");
        FLOW_FLAGS.put("srm_sampleexam", "issample");
        // The sample notice and the sample exam share the issample flag, so one ticked flag allows
        // both bills.
        FLOW_FLAGS.put("srm_samplenotify", "issample");
        FLOW_FLAGS.put("srm_materialexam", "ismaterial");
        FLOW_FLAGS.put("srm_supapprove", "isapprove");
    }

    /** The supplier exists, is audited (status C) and not disabled, in the base data the bill's supplier field names. */
    public static boolean verifySupplierId(String billKey, long supplierId) {
        // An id of 0 stands for no supplier and fails without a query.
        if (supplierId == 0) {
            return false;
        }
        DynamicProperty prop = EntityMetadataCache.getDataEntityType(billKey).getProperty("supplier");
        // The entity is taken from the bill's supplier field, so bills that point to different
        // supplier bases are checked against the right one; without a base data field it falls
        // back to srm_supplier.
        String entity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : "srm_supplier";
        return QueryServiceHelper.exists(entity, new QFilter("id", "=", supplierId).and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "!=", "0")).toArray());
    }

    /** Old access flow: the aptitude exam is audited, not ended, and asks for this kind of bill. */
    public static Map<String, Object> verifyAptitudeNo(String billKey, long aptitudeId) {
        DynamicObject aptitude = BusinessDataServiceHelper.loadSingle(aptitudeId, "srm_aptitudeexam");
        Map<String, Object> result = verifyAptitudeState(aptitude);
        String flag = FLOW_FLAGS.get(billKey);
        // The flag is read only after the status check passed, so the exam is known to exist here.
        // Bill keys not in FLOW_FLAGS skip this check.
        if ((Boolean) result.get("succed") && flag != null && !aptitude.getBoolean(flag)) {
            result = SrmCommonUtil.result(false, ResManager.loadKDString("资质审查单{0}不包含{1}环节。", "SrmBillVerifyUtil_0", "scm-srm-common",
                    aptitude.getString("billno"), EntityMetadataCache.getDataEntityType(billKey).getDisplayName()));
        }
        return result;
    }

    /** The aptitude exam exists, is audited and not ended (auditstatus F). */
    public static Map<String, Object> verifyAptitudeState(DynamicObject aptitude) {
        if (aptitude == null) {
            return SrmCommonUtil.result(false, ResManager.loadKDString("资质审查单不存在，请重新录入。", "SrmBillVerifyUtil_1", "scm-srm-common"));
        }
        String status = aptitude.getString("auditstatus");
        // The ended status is tested before the audit status, so an ended exam reports that it has
        // ended, not that it is unaudited.
        if ("F".equals(status)) {
            return SrmCommonUtil.result(false, ResManager.loadKDString("资质审查单{0}已结束。", "SrmBillVerifyUtil_2", "scm-srm-common", aptitude.getString("billno")));
        }
        if (!SrmSupplierStatusEnum.AUDIT.getValue().equals(status)) {
            return SrmCommonUtil.result(false, ResManager.loadKDString("资质审查单{0}未审核。", "SrmBillVerifyUtil_3", "scm-srm-common", aptitude.getString("billno")));
        }
        return SrmCommonUtil.result(true, "");
    }

    /** By category (type other than "0", supplier introduction) the rows need a category; a category change also the new status. */
    public static boolean verifyCategoryEntry(String billKey, DynamicObjectCollection rows, ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        // The type check runs only when the bill has a type field; a bill of type 0 passes even
        // without rows.
        if (bill.getDynamicObjectType().getProperty("type") != null && "0".equals(bill.getString("type"))) {
            return true;
        }
        // Otherwise at least one row is needed; null or empty rows fail.
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("category") == null
                    || ("srm_categorychg".equals(billKey) && StringUtils.isBlank(row.getString("categorystatus")))) {
                return false;
            }
        }
        return true;
    }

    /** With an application bill: the notice, or without one all notices of that bill, must be confirmed (cfmstatus not A). */
    public static Map<String, Object> sampleNotifyHaveCfm(long aptitudeId, long notifyId) {
        // A positive notifyId checks that single notice; 0 or less checks every notice of the
        // aptitude exam.
        QFilter filter = new QFilter("cfmstatus", "=", "A").and(notifyId > 0 ? new QFilter("id", "=", notifyId)
                : new QFilter("aptitudeno", "=", aptitudeId));
        List<String> billnos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("srm_samplenotify", "billno", filter.toArray())) {
            billnos.add(row.getString("billno"));
        }
        if (billnos.isEmpty()) {
            return SrmCommonUtil.result(true, "");
        }
        // The numbers of all unconfirmed notices are listed together, joined by "、".
        return SrmCommonUtil.result(false, ResManager.loadResFormat(ResManager.loadKDString("以下送样通知单：%1 供应商未确认，不能提交，\n 如果不需要，请删除送样通知单。",
                "SrmSampleExamSubmitValidator_0", "scm-srm-opplugin"), "SrmBillVerifyUtil_18", "scm-srm-common", String.join("、", billnos)));
    }

    /** Index rows weigh 100 in all; each expert-scored index has scorers of its class, whose weights make 100. Messages joined by "\n". */
    public static Map<String, Object> verifyScorerEntry(DynamicObjectCollection indexRows, DynamicObjectCollection scorerRows) {
        List<String> msgs = new ArrayList<>();
        if (indexRows == null || indexRows.isEmpty()) {
            msgs.add(ResManager.loadKDString("请录入评审指标。", "SrmBillVerifyUtil_4", "scm-srm-common"));
        } else {
            // Blank weights count as zero; rows weighing 40, 30 and 20 sum to 90 and fail, and
            // only exactly 100 passes.
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : indexRows) {
                sum = sum.add(row.getBigDecimal("weight") == null ? BigDecimal.ZERO : row.getBigDecimal("weight"));
            }
            if (sum.compareTo(new BigDecimal(100)) != 0) {
                msgs.add(ResManager.loadKDString("评审指标的权重合计须为100。", "SrmBillVerifyUtil_5", "scm-srm-common"));
            }
        }
        Map<Long, BigDecimal> classWeights = new LinkedHashMap<>(16);
        Map<Long, String> classNames = new HashMap<>(16);
        int seq = 1;
        // A missing scorer does not stop the loop; its weight still counts toward its class, and
        // seq gives the row number starting at 1.
        for (DynamicObject row : scorerRows) {
            if (row.getDynamicObject("scorer") == null) {
                msgs.add(ResManager.loadKDString("评分人分录第{0}行请录入评分人。", "SrmBillVerifyUtil_6", "scm-srm-common", seq));
            }
            long classId = row.getLong("indexclass.id");
            // Weights add up per index class; the LinkedHashMap lists the class messages in the
            // order the classes first appear.
            classWeights.merge(classId, row.getBigDecimal("scorerweight") == null ? BigDecimal.ZERO : row.getBigDecimal("scorerweight"), BigDecimal::add);
            classNames.put(classId, row.getString("indexclass.name"));
            seq++;
        }
        classWeights.forEach((classId, weight) -> {
            if (weight.compareTo(new BigDecimal(100)) != 0) {
                msgs.add(ResManager.loadKDString("指标分类{0}的评分人权重合计须为100。", "SrmBillVerifyUtil_7", "scm-srm-common", classNames.get(classId)));
            }
        });
        if (indexRows != null) {
            for (DynamicObject row : indexRows) {
                DynamicObject index = row.getDynamicObject("index");
                // An expert-scored index (scoretype 1) passes when a scorer class matches either
                // its index type or its index class.
                if (index != null && "1".equals(index.getString("scoretype")) && !classWeights.containsKey(index.getLong("indextype.id"))
                        && !classWeights.containsKey(index.getLong("indexclass.id"))) {
                    msgs.add(ResManager.loadKDString("评审指标{0}未指定评分人。", "SrmBillVerifyUtil_8", "scm-srm-common", index.getString("name")));
                }
            }
        }
        // All findings are joined by newlines, so the caller can split them into separate errors.
        return msgs.isEmpty() ? SrmCommonUtil.result(true, "") : SrmCommonUtil.result(false, String.join("\n", msgs));
    }

    /** Blacklisting needs the enterprise's name and credit code, also on every related enterprise row. */
    public static Map<String, Object> blackListCheck(DynamicObject bill) {
        List<String> missing = new ArrayList<>();
        // Only a blacklisting (blacktype 1) is checked; any other type passes at once.
        if ("1".equals(bill.getString("blacktype"))) {
            if (StringUtils.isBlank(bill.getString("name"))) {
                missing.add(ResManager.loadKDString("企业名称", "SrmBillVerifyUtil_9", "scm-srm-common"));
            }
            if (StringUtils.isBlank(bill.getString("number"))) {
                missing.add(ResManager.loadKDString("统一信用代码", "SrmBillVerifyUtil_10", "scm-srm-common"));
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity_e")) {
                if (StringUtils.isBlank(row.getString("ename")) || StringUtils.isBlank(row.getString("enumber"))) {
                    missing.add(ResManager.loadKDString("关联企业分录企业名称、统一信用代码", "SrmBillVerifyUtil_11", "scm-srm-common"));
                    // One missing related row is enough: the message is added once, however many
                    // rows lack data.
                    break;
                }
            }
        }
        if (missing.isEmpty()) {
            return SrmCommonUtil.result(true, "");
        }
        // The missing field names follow the prompt, separated by commas.
        return SrmCommonUtil.result(false, ResManager.loadKDString("请按要求填写：", "SrmBillVerifyUtil_12", "scm-srm-common") + String.join(",", missing));
    }

    /** False when an audited full exit (scope 1) of the same supplier and org exists. */
    public static boolean quitOrgValid(DynamicObject bill) {
        QFilter filter = new QFilter("supplier", "=", SrmCommonUtil.getPkValue(bill.getDynamicObject("supplier")))
                .and(new QFilter("org", "=", SrmCommonUtil.getPkValue(bill.getDynamicObject("org"))))
                .and(new QFilter("scope", "=", "1")).and(new QFilter("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue()))
                .and(new QFilter("id", "!=", SrmCommonUtil.getPkValue(bill)));
        return !QueryServiceHelper.exists("srm_supquit", filter.toArray());
    }

    /**
     * A partial exit (scope not 1) names its orgs: ticked rows need a quit org, and with supplier
     * management parameter B the checked org ids (checknodeids_tag) are required, else a ticked row.
     */
    public static boolean verifyQuitOrgEntry(String billKey, DynamicObjectCollection rows, String scope, String checknodeidsTag) {
        // A full exit (scope 1) needs no org rows.
        if ("1".equals(scope)) {
            return true;
        }
        boolean ticked = false;
        for (DynamicObject row : rows) {
            if (row.getBoolean("isquit")) {
                // A ticked row without a quit org fails at once, whatever the parameter below.
                if (row.getDynamicObject("quitorg") == null) {
                    return false;
                }
                ticked = true;
            }
        }
        // With parameter B, the checked org ids decide the result and no ticked row is needed;
        // every comma-separated part must parse to a non-zero id, e.g. "101,102" passes.
        if ("B".equals(String.valueOf(ParamUtil.getParamObj(ParamUtil.SRM_APPID, "supmanagerparam")))) {
            if (StringUtils.isBlank(checknodeidsTag)) {
                return false;
            }
            for (String orgId : checknodeidsTag.split(",")) {
                if (CommonUtil.parseLong(orgId) == 0) {
                    return false;
                }
            }
            return true;
        }
        // Without parameter B, at least one ticked row is required.
        return ticked;
    }
}
