/*
 * Expands each scoring bill produced by a conversion into srm_score so that every indicator row
 * has one subentry row per scorer of that indicator. For each bill, the evaluation-plan detail
 * rows whose billid equals the bill's task id are loaded and keyed by indicator id. Each indicator
 * row on the bill is matched against them, and every scorer found becomes a new subentry row,
 * numbered from 1, that carries the scorer's weight.
 */
package kd.scm.srm.opplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Botp推送评分单, 方案内指标下的各评分人转换为明细评分表单subentry的多行数据
 */
public class SrmEvaPlanBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("srm_score");

        // With no target bills, no bill gets scorer rows.
        if (billDataEntitys == null || billDataEntitys.length == 0) {
            return;
        }

        // The subentry row type is read once from the bill's entry row type and reused for every
        // bill, so a first bill without entry rows does not stop the others.
        EntryProp indexProp = (EntryProp) billDataEntitys[0].getDataEntity().getDataEntityType().getProperties().get("entry");
        EntryProp scorerProp = (EntryProp) indexProp.getItemType().getProperties().get("subentry");
        EntryType scorerType = (EntryType) scorerProp.getItemType();

        // Maps an indicator's primary key, as a string, to its evaluation-plan detail row; it is
        // filled and emptied once per bill.
        Map<String, DynamicObject> indexMap = new HashMap<>(1024);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            long billId = billDataEntity.getDataEntity().getLong("taskbillid");

            DynamicObject[] srcIndexRows = BusinessDataServiceHelper.load("srm_evaplan_detail", "index,entryentity.scorer,entryentity.scorerweight", new QFilter[] {new QFilter("billid", "=", billId)});
            for (DynamicObject row : srcIndexRows) {
                // If two detail rows share an indicator, the one loaded later replaces the
                // earlier.
                indexMap.put(row.getDynamicObject("index").getPkValue().toString(), row);
            }

            DynamicObjectCollection indexRows = billDataEntity.getDataEntity().getDynamicObjectCollection("entry");

            for (DynamicObject row : indexRows) {

                // Numbering restarts for each indicator row, so two indicators with three scorers
                // each both get seq 1, 2, 3.
                int scorerSeq = 1;
                DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentry");
                DynamicObject scorerObj = indexMap.get(row.getDynamicObject("index").getPkValue().toString());

                DynamicObjectCollection scorerRows = scorerObj.getDynamicObjectCollection("entryentity");

                for (DynamicObject scorerRow : scorerRows) {
                    // Rows are built from the subentry type found above and added after any rows
                    // the subentry already has.
                    DynamicObject subRow = new DynamicObject(scorerType);
                    subRow.set("seq", scorerSeq++);
                    subRow.set("scorer_id", SrmCommonUtil.getPkValue(scorerRow.getDynamicObject("scorer")));
                    subRow.set("scorerweight", scorerRow.getBigDecimal("scorerweight"));
                    subRow.set("value", new BigDecimal(-1));
                    subRows.add(subRow);
                }
            }
            // Emptying the map stops one bill's indicator rows from matching another bill's detail
            // rows.
            indexMap.clear();
        }
    }
}
