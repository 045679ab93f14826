/*
 * Turns a blacklist bill's related enterprise and person rows into separate blacklist bills and
 * deletes them again. addToBlackList loads the bill, builds one new bill per filled row through
 * newBlack, and saves them all in one call. newBlack stamps each new bill with the source bill's
 * id in sourceid. deleteFromBlackList finds bills by that same sourceid and runs the delete
 * operation on them. Both public methods report through SrmCommonUtil.result maps instead of
 * throwing.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * The blacklist: a blacklist bill's related enterprises (entryentity_e) and persons
 * (entryentity_p) become blacklist bills of their own (srm_blackenterprise, srm_blackperson)
 * that carry the bill's id in sourceid.
 */
public class SrmBlackListUtil {

    /** Creates, saved and unaudited, one bill per filled related enterprise and person row of the bill. */
    public static Map<String, Object> addToBlackList(String entity, long billId) {
        // loadSingle gives null for an unknown id, which becomes a failure result rather than an
        // exception.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill == null) {
            return SrmCommonUtil.result(false, ResManager.loadKDString("黑名单单据不存在。", "SrmBlackListUtil_0", "scm-srm-common"));
        }
        List<DynamicObject> news = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity_e")) {
            // An enterprise row counts when either its name or its number is non-blank, so a row
            // with both blank is skipped.
            if (StringUtils.isNotBlank(row.getString("ename")) || StringUtils.isNotBlank(row.getString("enumber"))) {
                news.add(newBlack("srm_blackenterprise", bill, row.getString("ename"), row.getString("enumber"), null, null));
            }
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity_p")) {
            // A person row is kept if any one of its four fields is filled; a row with only an
            // email still yields a person bill.
            if (StringUtils.isNotBlank(row.getString("pname")) || StringUtils.isNotBlank(row.getString("pnumber"))
                    || StringUtils.isNotBlank(row.getString("pphone")) || StringUtils.isNotBlank(row.getString("pemail"))) {
                news.add(newBlack("srm_blackperson", bill, row.getString("pname"), row.getString("pnumber"), row.getString("pphone"), row.getString("pemail")));
            }
        }
        try {
            // All new bills go to a single save call, and a runtime exception from it is returned
            // as a failure carrying its message.
            SaveServiceHelper.save(news.toArray(new DynamicObject[0]));
        } catch (RuntimeException e) {
            return SrmCommonUtil.result(false, e.getMessage());
        }
        // With no filled rows the array passed to save is empty, and the method still reports
        // success with an empty message.
        return SrmCommonUtil.result(true, "");
    }

    /** Deletes the bills of the entity created from the source bill. */
    public static Map<String, Object> deleteFromBlackList(String entity, long sourceBillId) {
        List<Object> ids = new ArrayList<>();
        // The lookup fetches only ids of the entity whose sourceid equals the source bill id, as
        // written by newBlack.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter("sourceid", "=", sourceBillId).toArray())) {
            ids.add(row.getLong("id"));
        }
        // Nothing created from this source counts as success, and no delete operation is run.
        if (ids.isEmpty()) {
            return SrmCommonUtil.result(true, "");
        }
        OperateOption option = OperateOption.create();
        // Sets the operation variable ignoreValidation to the string "true" for the delete.
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        OperationResult result = OperationServiceHelper.executeOperate("delete", entity, ids.toArray(), option);
        // On failure, the message is built from all error and validation info of the operation
        // result.
        return SrmCommonUtil.result(result.isSuccess(), result.isSuccess() ? "" : ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
    }

    private static DynamicObject newBlack(String entity, DynamicObject source, String name, String number, String phone, String email) {
        DynamicObject black = BusinessDataServiceHelper.newDynamicObject(entity);
        black.set("name", name);
        black.set("number", number);
        // Enterprise rows pass null for both phone and email, so their bills never have these
        // fields set; person bills always get both.
        if (phone != null || email != null) {
            black.set("phone", phone);
            black.set("email", email);
        }
        black.set("blacktype", "1");
        black.set("auditstatus", "A");
        // This sourceid is the only link deleteFromBlackList uses to find the bills again.
        black.set("sourceid", source.getPkValue());
        return black;
    }
}
