package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Shared SRM helpers: keys, SRM parameters, entry checks, audit records, saving and auto audit.
 * Result maps hold a Boolean "succed" and a String "message".
 */
public class SrmCommonUtil {

    /** The object's primary key as a long; null gives 0. */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return 0L;
        }
        Object pk = obj.getPkValue();
        return pk instanceof Number ? ((Number) pk).longValue() : CommonUtil.parseLong(pk.toString());
    }

    /** The switches among the SRM parameters (srm_sysparam), by field name. */
    public static Map<String, Boolean> getSrmParameter() {
        DynamicObject param = ParamUtil.getParamRecord(ParamUtil.SRM_APPID);
        Map<String, Boolean> result = new HashMap<>(16);
        for (IDataEntityProperty property : param.getDynamicObjectType().getProperties()) {
            if (property.getPropertyType() == Boolean.class) {
                result.put(property.getName(), param.getBoolean(property.getName()));
            }
        }
        return result;
    }

    /** The new access flow: the access nodes of the aptitude exam instead of its four flags. */
    public static boolean enableNewAccessFlow() {
        return Boolean.TRUE.equals(getSrmParameter().get("newaccessflow"));
    }

    /** Fails when two rows have the same values in the given fields (null names are left out). */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String field1, String field2, String field3) {
        Map<String, Object> result = result(true, "");
        Map<List<Object>, Integer> seen = new HashMap<>(16);
        StringBuilder msg = new StringBuilder();
        int index = 0;
        for (DynamicObject row : rows) {
            index++;
            List<Object> key = new ArrayList<>(3);
            boolean empty = true;
            for (String field : new String[]{field1, field2, field3}) {
                if (field != null) {
                    boolean basedata = row.getDynamicObjectType().getProperty(field) instanceof BasedataProp;
                    Object value = row.get(basedata ? field + "_id" : field);
                    empty = empty && (value == null || "".equals(value) || Long.valueOf(0L).equals(value));
                    key.add(value);
                }
            }
            if (empty) {
                continue;
            }
            Integer first = seen.putIfAbsent(key, index);
            if (first != null) {
                msg.append(ResManager.loadKDString("第{0}行与第{1}行数据重复。", "SrmCommonUtil_0", "scm-srm-common", first, index));
            }
        }
        if (msg.length() > 0) {
            result = result(false, msg.toString());
        }
        return result;
    }

    /** Fails when no row of the entry has the leader flag ticked. */
    public static Map<String, Object> haveLeader(ExtendedDataEntity dataEntity, String leaderField, String entryName) {
        for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection(entryName)) {
            if (row.getBoolean(leaderField)) {
                return result(true, "");
            }
        }
        return result(false, ResManager.loadKDString("请指定一名组长。", "SrmCommonUtil_1", "scm-srm-common"));
    }

    /** Records who did the bill's current audit step and when, with its status (srm_auditinfo). */
    public static void recordAuditInfo(DynamicObject bill) {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("srm_auditinfo");
        info.set("entitynumber", bill.getDynamicObjectType().getName());
        info.set("billid", getPkValue(bill));
        info.set("auditstatus", bill.getString("auditstatus"));
        if (bill.getDynamicObjectType().getProperty("auditopinion") != null) {
            info.set("auditopinion", bill.getString("auditopinion"));
        }
        info.set("operator", RequestContext.get().getCurrUserId());
        info.set("operatetime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{info});
    }

    /** Saves the object; a failure comes back as the message. */
    public static Map<String, Object> saveDynamicObject(String entityName, DynamicObject obj) {
        try {
            SaveServiceHelper.save(new DynamicObject[]{obj});
            return result(true, "");
        } catch (RuntimeException e) {
            return result(false, ResManager.loadKDString("{0}保存失败：{1}", "SrmCommonUtil_2", "scm-srm-common",
                    EntityMetadataCache.getDataEntityType(entityName).getDisplayName().toString(), e.getMessage()));
        }
    }

    /** Runs the audit operation of the bill. */
    public static Map<String, Object> autoAuditOp(String entityName, long id) {
        OperationResult audit = OperationServiceHelper.executeOperate("audit", entityName, new Object[]{id});
        return audit.isSuccess() ? result(true, "") : result(false, ExceptionUtil.getErrorInfoDetails(audit.getAllErrorOrValidateInfo()));
    }

    public static Map<String, Object> result(boolean succed, String message) {
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("succed", succed);
        result.put("message", message);
        return result;
    }
}
