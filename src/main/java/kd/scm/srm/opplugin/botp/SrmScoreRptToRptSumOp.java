/*
 * Shapes each supplier scoring result bill produced by a conversion into srm_scorerptsum. After
 * field mapping, each bill's rows are reordered by total score from highest to lowest. Each bill
 * also takes the evaluation method of its evaluation-plan batch, found through the bill's task id
 * with one query for all bills. After conversion, each row gets the grade its supplier had on the
 * source rows, which is possible only because the query hook adds that field.
 */
package kd.scm.srm.opplugin.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 评分单推供应商评分结果
 */
public class SrmScoreRptToRptSumOp extends AbstractConvertPlugIn {

    /**
     * Adds supgrade to the source query so afterConvert can read it from the source rows through
     * the field properties.
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("supgrade");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {

        super.afterFieldMapping(e);

        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("srm_scorerptsum");
        // Task ids from all bills are gathered first so that a single query can fetch every
        // batch's evaluation method.
        Set<Long> taskIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection newEntryentity = new DynamicObjectCollection();
            taskIds.add(dataEntity.getLong("taskbillid"));
            List<DynamicObject> entryList = new ArrayList<>(16);
            for (DynamicObject dyo : entryentity) {
                entryList.add(dyo);
            }
            // 按总分降序排序
            Collections.sort(entryList, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject x, DynamicObject y) {
                    // Comparing y to x gives descending order. Collections.sort is stable, so
                    // totals 80, 95, 80 become 95, 80, 80, with the two 80 rows in their original
                    // order.
                    return y.getBigDecimal("sumscore").compareTo(x.getBigDecimal("sumscore"));
                }
            });

            for (DynamicObject row : entryList) {
                newEntryentity.add(row);
            }

            // The sorted rows go into a new collection that replaces the entry; the original
            // collection still holds the old order.
            dataEntity.set("entryentity", newEntryentity);
        }

        if (taskIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", taskIds);
            DynamicObjectCollection evaplanBatchs = QueryServiceHelper.query("srm_evaplan_batch", "id,evamethod", qFilter.toArray());
            Map<Long, String> evamethodMap = new HashMap<>(16);
            for (DynamicObject row : evaplanBatchs) {
                evamethodMap.put(row.getLong("id"), row.getString("evamethod"));
            }

            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                long taskbillid = dataEntity.getLong("taskbillid");
                // A bill whose task has no batch, or whose batch has a null method, keeps its
                // mapped value.
                if (null != evamethodMap.get(taskbillid)) {
                    dataEntity.set("evamethod", evamethodMap.get(taskbillid));
                }
            }
        }

    }


    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().getName());
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            // The source rows behind this bill are read from its ConvertSource value and cast to a
            // list of rows.
            List<DynamicObject> srcRows = (List<DynamicObject>) extendedDataEntity.getValue("ConvertSource");
            DynamicObject tarDyn = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = tarDyn.getDynamicObjectCollection("entryentity");
            Map<Long, Long> supgradeMap = new HashMap<>(16);

            for (DynamicObject srcRow : srcRows) {
                DynamicProperty supgradeProp = (DynamicProperty)e.getFldProperties().get("supgrade");
                Long supgrade = (Long)supgradeProp.getValue(srcRow);
                DynamicProperty supplierProp = (DynamicProperty)e.getFldProperties().get("supplier");
                Long supplier = (Long)supplierProp.getValue(srcRow);
                // A grade of 0 counts as no grade, and when a supplier has several graded source
                // rows, the last one wins. For example, rows (supplier 7, grade 0) and (supplier
                // 8, grade 3) give a map of 8 to 3, so only the supplier-8 entry row gets calgrade
                // 3.
                if (0L != supgrade) {
                    supgradeMap.put(supplier, supgrade);
                }
            }

            for (DynamicObject row : entryentity) {
                long supplierId = row.getLong("supplier.id");
                if (null != supgradeMap.get(supplierId)) {
                    row.set("calgrade_id", supgradeMap.get(supplierId));
                }
            }
        }
    }
}
