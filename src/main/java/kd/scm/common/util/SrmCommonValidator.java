/*
 * Validates the contents of supplier registration bills and of sample date rows. Each method
 * collects every failed check into one message instead of stopping at the first one. It then
 * passes that message to SrmCommonUtil.result, where success means the message stayed empty.
 * Neither method changes or saves the bill.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Content checks of SRM bills; result maps hold a Boolean "succed" and the joined "message".
 */
public class SrmCommonValidator {

    /** Registration: aptitude dates in order, one default contact and bank, listed after registered, shares up to 100%. */
    public static Map<String, Object> supRegValidator(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        StringBuilder msg = new StringBuilder();
        // Row numbers in the messages start at 1, because the counter is raised before the row is
        // checked; the first aptitude row is reported as row 1.
        int index = 0;
        for (DynamicObject row : bill.getDynamicObjectCollection("entry_aptitude")) {
            index++;
            Date issueDate = row.getDate("issuedate");
            Date dateTo = row.getDate("dateto");
            // Only rows with both dates filled are compared; an issue date equal to the expiry
            // date passes, since after is strict.
            if (issueDate != null && dateTo != null && issueDate.after(dateTo)) {
                msg.append(ResManager.loadKDString("资质证明第{0}行：发证日期不能晚于有效期至。", "SrmCommonValidator_0", "scm-srm-common", index));
            }
        }
        // Counts the ticked default rows; zero defaults pass and only two or more raise the
        // message. The bank check below works the same way.
        if (bill.getDynamicObjectCollection("entry_link").stream().filter(r -> r.getBoolean("isdefault_link")).count() > 1) {
            msg.append(ResManager.loadKDString("联系人只能有一个默认联系人。", "SrmCommonValidator_1", "scm-srm-common"));
        }
        if (bill.getDynamicObjectCollection("entry_bank").stream().filter(r -> r.getBoolean("isdefault")).count() > 1) {
            msg.append(ResManager.loadKDString("银行信息只能有一个默认账户。", "SrmCommonValidator_2", "scm-srm-common"));
        }
        Date listedDate = bill.getDate("listeddate");
        Date regDate = bill.getDate("regdate");
        if (listedDate != null && regDate != null && listedDate.before(regDate)) {
            msg.append(ResManager.loadKDString("上市日期不能早于注册日期。", "SrmCommonValidator_3", "scm-srm-common"));
        }
        // Blank share ratios count as zero, so shares of 60, blank and 50 sum to 110 and fail,
        // while a total of exactly 100 passes.
        BigDecimal ratio = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("regstockentry")) {
            ratio = ratio.add(row.getBigDecimal("stockratio") == null ? BigDecimal.ZERO : row.getBigDecimal("stockratio"));
        }
        if (ratio.compareTo(BigDecimal.valueOf(100)) > 0) {
            msg.append(ResManager.loadKDString("股东持股比例合计不能超过100%。", "SrmCommonValidator_4", "scm-srm-common"));
        }
        return SrmCommonUtil.result(msg.length() == 0, msg.toString());
    }

    /** Each row's sample date is filled in and not before today. */
    public static Map<String, Object> sampleDateValidator(DynamicObjectCollection rows, String dateField) {
        StringBuilder msg = new StringBuilder();
        // The cut-off is the end of yesterday on the server clock, and a date must lie strictly
        // after it: any time today passes, anything yesterday fails.
        Date today = DateUtil.formatEndDate(DateUtil.addDays(TimeServiceHelper.now(), -1));
        int index = 0;
        // A null collection is read as empty, so no rows means success.
        for (DynamicObject row : rows == null ? new DynamicObjectCollection() : rows) {
            index++;
            Date date = row.getDate(dateField);
            // An empty date gets its own message and skips the earliness check.
            if (date == null) {
                msg.append(ResManager.loadKDString("第{0}行送样日期不能为空。", "SrmCommonValidator_5", "scm-srm-common", index));
            } else if (!date.after(today)) {
                msg.append(ResManager.loadKDString("第{0}行送样日期不能早于当前日期。", "SrmCommonValidator_6", "scm-srm-common", index));
            }
        }
        return SrmCommonUtil.result(msg.length() == 0, msg.toString());
    }
}
