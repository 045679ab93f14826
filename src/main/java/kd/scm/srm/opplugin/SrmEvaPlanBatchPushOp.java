/*
 * Pushes a batch evaluation plan into its srm_score records. beforeExecuteOperationTransaction
 * sets the plan status to TOBESCORE and saves it. afterExecuteOperationTransaction then handles
 * each plan in three steps. First it builds a scorer map from the plan's supplier rows. Next,
 * setIndexEntryInfo adds index rows taken from the scheme and saves them. Last, setScorerEntryInfo
 * reloads the same records and adds scorer rows under those index rows. Score records are found by
 * taskbillno equal to the plan's billno. Plan rows are matched to score records through a key of
 * supplier, category, material and scheme ids.
 */
package kd.scm.srm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;

public class SrmEvaPlanBatchPushOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the header and both entry levels, so that getInfoMap can read supplier rows and
        // their scorer sub-rows from the operation's entities.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("scheme");
        e.getFieldKeys().add("entryentity.supplier");
        e.getFieldKeys().add("entryentity.category");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("subentryentity");
        e.getFieldKeys().add("subentryentity.indexclass");
        e.getFieldKeys().add("subentryentity.scorer");
        e.getFieldKeys().add("subentryentity.scorerweight");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject obj : dataEntities) {
            obj.set("bizstatus", SrmEvaPlanStatusEnum.TOBESCORE.getValue());
        }
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            // The map is built before any record is touched. setIndexEntryInfo must run before
            // setScorerEntryInfo, because scorer rows are added under the index rows that
            // setIndexEntryInfo creates and saves.
            Map<String, List<Object>> scorerInfoMap = this.getInfoMap(data);
            this.setIndexEntryInfo(data);
            this.setScorerEntryInfo(data, scorerInfoMap);
        }
    }

    /**
     * For each supplier row, builds a flat list holding one triple per scorer row: index class id,
     * scorer id and weight. Example: scorer rows (10, 5, 60) and (10, 6, 40) under supplier 1,
     * category 2, material 3 and scheme 4 give the key "1-2-3-4", mapped to [10, 5, 60, 10, 6,
     * 40]. If two supplier rows share a key, only the later list remains, because put replaces the
     * earlier one.
     */
    private Map<String, List<Object>> getInfoMap(DynamicObject data) {
        Map<String, List<Object>> scorerInfoMap = new HashMap<>(16);
        DynamicObjectCollection supplierEntry = data.getDynamicObjectCollection("entryentity");
        for (DynamicObject supplierRow : supplierEntry) {
            long supplierId = supplierRow.getLong("supplier.id");
            long categoryId = supplierRow.getLong("category.id");
            long materialId = supplierRow.getLong("material.id");
            long schemeId = supplierRow.getLong("scheme.id");
            String key = supplierId + "-" + categoryId + "-" + materialId + "-" + schemeId;
            DynamicObjectCollection scorerEntry = supplierRow.getDynamicObjectCollection("subentryentity");
            List<Object> scorerInfo = new ArrayList<>(10);
            for (DynamicObject scorerRow : scorerEntry) {
                long indexclassId = scorerRow.getLong("indexclass.id");
                long scorerId = scorerRow.getLong("scorer.id");
                BigDecimal scorerweight = scorerRow.getBigDecimal("scorerweight");
                scorerInfo.add(indexclassId);
                scorerInfo.add(scorerId);
                scorerInfo.add(scorerweight);
            }
            scorerInfoMap.put(key, scorerInfo);
        }
        return scorerInfoMap;
    }

    private void setIndexEntryInfo(DynamicObject data) {
        String billno = data.getString("billno");
        String selects = "id,bizstatus,taskbillid,supplier,category,material,scheme,entry,entry.index,entry.manscore,entry.veto,entry.indexweight,entry.finalscore,entry.indexscored,subentry,subentry.scorer,subentry.scorerweight,subentry.scorerveto";
        DynamicObject[] srm_scores = BusinessDataServiceHelper.load("srm_score",
                selects,
                new QFilter[]{new QFilter("taskbillno", QCP.equals, billno)});
        for (DynamicObject srm_score : srm_scores) {
            long schemeId = srm_score.getLong("scheme.id");
            // taskbillid is set to the plan id. SrmEvaPlanBatchEndOp later loads srm_score records
            // by this field.
            srm_score.set("taskbillid", data.getLong("id"));
            srm_score.set("bizstatus", "B"); // 评分状态=评分中 B
            // 处理指标分录
            DynamicObjectCollection scoredEntry = srm_score.getDynamicObjectCollection("entry");
            this.setScoredEntry(scoredEntry, schemeId);
        }
        // The records are saved before setScorerEntryInfo reloads them, so the reload sees the new
        // index rows.
        SaveServiceHelper.save(srm_scores);
    }

    private void setScorerEntryInfo(DynamicObject data, Map<String, List<Object>> scorerInfoMap) {
        String billno = data.getString("billno");
        String selects = "id,supplier,category,material,scheme,entry,entry.index,entry.manscore,entry.veto,entry.indexweight,entry.finalscore,entry.indexscored,subentry,subentry.scorer,subentry.scorerweight,subentry.scorerveto,subentry.scorerscored";
        // The records are loaded again instead of being reused, so they include the index rows
        // saved by setIndexEntryInfo, plus the extra scorerscored field.
        DynamicObject[] srm_scores = BusinessDataServiceHelper.load("srm_score",
                selects,
                new QFilter[]{new QFilter("taskbillno", QCP.equals, billno)});
        for (DynamicObject srm_score : srm_scores) {
            long supplierId = srm_score.getLong("supplier.id");
            long categoryId = srm_score.getLong("category.id");
            long materialId = srm_score.getLong("material.id");
            long schemeId = srm_score.getLong("scheme.id");
            String key = supplierId + "-" + categoryId + "-" + materialId + "-" + schemeId;
            // The key is built from the record's own header ids in the same order as in
            // getInfoMap, so it picks the scorer list of the matching plan supplier row.
            List<Object> scorerInfo = scorerInfoMap.get(key);
            // 处理指标分录
            DynamicObjectCollection scoredEntry = srm_score.getDynamicObjectCollection("entry");
            for (DynamicObject scoredEntryRow : scoredEntry) {
                String scoretype = scoredEntryRow.getString("index.scoretype");
                long indextypeId = scoredEntryRow.getLong("index.indextype.id");
                long indexclassId = scoredEntryRow.getLong("index.indexclass.id");
                // 处理评分人分录
                DynamicObjectCollection scorerEntry = scoredEntryRow.getDynamicObjectCollection("subentry");
                // An index of scoretype "9" gets exactly one scorer row, with weight 100 and no
                // scorer; the plan's scorer list is not consulted.
                if ("9".equals(scoretype)) {
                    DynamicObject newRow = scorerEntry.addNew();
                    newRow.set("scorerweight", new BigDecimal(100));
                } else {
                    // Walks the flat list three items at a time. A triple matches when its class
                    // id equals either the index's type id or its class id. With the example list
                    // [10, 5, 60, 10, 6, 40], an index of class 10 receives two rows.
                    for (int i = 0; i < scorerInfo.size(); i += 3) {
                        // The cast unboxes the Long that getInfoMap stored at the first position
                        // of each triple.
                        long srm_indexclass = (long) scorerInfo.get(i);
                        if (indextypeId == srm_indexclass || indexclassId == srm_indexclass) {
                            DynamicObject newRow = scorerEntry.addNew();
                            // For a match with any other scoretype, the row is added but left
                            // without a scorer or a weight.
                            if ("1".equalsIgnoreCase(scoretype)) {
                                newRow.set("scorer", scorerInfo.get(i + 1));
                                newRow.set("scorerweight", scorerInfo.get(i + 2));
                            }
                        }
                    }
                }
            }
        }
        SaveServiceHelper.save(srm_scores);
    }

    /**
     * Adds one index row per row of the scheme's entryentity, copying index and weight. The query
     * returns one flattened row per scheme entry, so a scheme with three indexes yields three new
     * rows. New rows are appended, so any existing index rows on the record stay.
     */
    private void setScoredEntry(DynamicObjectCollection scoredEntry, long schemeId) {
        DynamicObjectCollection srm_scheme = QueryServiceHelper.query("srm_scheme",
                "id,entryentity,entryentity.index,entryentity.weight",
                new QFilter[]{new QFilter("id", QCP.equals, schemeId)});
        for (DynamicObject schemeIndexEntryRow : srm_scheme) {
            long index = schemeIndexEntryRow.getLong("entryentity.index");
            BigDecimal weight = schemeIndexEntryRow.getBigDecimal("entryentity.weight");
            DynamicObject newRow = scoredEntry.addNew();
            newRow.set("index", index);
            newRow.set("indexweight", weight);
            newRow.set("veto", "9"); // 9-没有否决
        }
    }
}
