// Stand-in for the platform's ConvertServiceHelper: converts selected source bills into target bills
// by the conversion rule that the metadata holds for the two entities. The source rows are queried
// with the rule's source fields (one row per source entry row where an entry is read) and grouped
// into target bills ("groupBy", default one per source bill); header fields come from the group's
// first row, entry rows from its distinct source rows ("source" entry, default the bill; an entry's
// own "entries" give its rows' sub-entries from the source rows behind each row). The
// rule's plugins see the query, the mapped bills and the finished conversion.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@SuppressWarnings("unchecked")
public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Map<String, Object> rule = Metadata.conversions().stream()
                .filter(r -> args.getSourceEntityNumber().equals(r.get("source")) && args.getTargetEntityNumber().equals(r.get("target")))
                .findFirst().orElse(null);
        if (rule == null) {
            result.fail(null, "no conversion rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
            return result;
        }
        MainEntityType sourceType = Metadata.type(args.getSourceEntityNumber());
        MainEntityType targetType = Metadata.type(args.getTargetEntityNumber());
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : (List<String>) rule.getOrDefault("plugins", List.of())) {
            AbstractConvertPlugIn plugin = Metadata.instance(name);
            plugin.initialize(targetType);
            plugins.add(plugin);
        }
        Map<String, String> fields = (Map<String, String>) rule.getOrDefault("fields", Map.of());
        Map<String, Object> values = (Map<String, Object>) rule.getOrDefault("values", Map.of());
        Map<String, Map<String, Object>> entries = (Map<String, Map<String, Object>>) rule.getOrDefault("entries", Map.of());
        List<String> groupBy = (List<String>) rule.getOrDefault("groupBy", List.of("id"));
        List<String> srcFields = new ArrayList<>(List.of("id"));
        srcFields.addAll(fields.values());
        srcFields.addAll(groupBy);
        addEntryFields(srcFields, entries);
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs(srcFields);
        plugins.forEach(p -> p.afterBuildQueryParemeter(queryArgs));
        Set<String> distinct = new java.util.LinkedHashSet<>(srcFields);
        List<Object> pks = args.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toList();
        DynamicObjectCollection rows = QueryServiceHelper.query(sourceType.getName(), String.join(",", distinct),
                new QFilter[] {new QFilter("id", "in", pks)});
        if (rows.isEmpty()) {
            result.fail(null, "no source bill of " + sourceType.getName() + " among " + pks);
            return result;
        }
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
            fldProperties.put(property.getName(), (DynamicProperty) property);
        }
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = groupBy.stream().map(row::get).toList();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<ExtendedDataEntity> targets = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject target = new DynamicObject(targetType);
            fields.forEach((to, from) -> target.set(to, group.get(0).get(from)));
            values.forEach(target::set);
            fillEntries(target, entries, group);
            ExtendedDataEntity extended = new ExtendedDataEntity(target, targets.size(), 0);
            extended.setValue("ConvertSource", group);
            targets.add(extended);
        }
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        targetSet.AddExtendedDataEntities(targetType.getName(), targets);
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(targetSet, fldProperties);
        plugins.forEach(p -> p.afterFieldMapping(mapped));
        AfterConvertEventArgs converted = new AfterConvertEventArgs(targetSet, fldProperties);
        plugins.forEach(p -> p.afterConvert(converted));
        targets.forEach(t -> result.getTargets().add(t.getDataEntity()));
        return result;
    }

    private static void addEntryFields(List<String> srcFields, Map<String, Map<String, Object>> entries) {
        entries.values().forEach(entry -> {
            if (entry.get("source") != null) {
                srcFields.add((String) entry.get("source"));
            }
            srcFields.addAll(((Map<String, String>) entry.getOrDefault("fields", Map.of())).values());
            addEntryFields(srcFields, (Map<String, Map<String, Object>>) entry.getOrDefault("entries", Map.of()));
        });
    }

    /** Entry rows from the distinct source rows; an entry's own "entries" fill each row's sub-entries from the rows behind it. */
    private static void fillEntries(DynamicObject target, Map<String, Map<String, Object>> entries, List<DynamicObject> group) {
        entries.forEach((name, entry) -> {
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
            String source = (String) entry.getOrDefault("source", "id");
            Map<Object, List<DynamicObject>> bySource = new LinkedHashMap<>();
            for (DynamicObject row : group) {
                if (row.get(source) != null) {
                    bySource.computeIfAbsent(row.get(source), k -> new ArrayList<>()).add(row);
                }
            }
            for (List<DynamicObject> rows : bySource.values()) {
                DynamicObject targetRow = targetRows.addNew();
                ((Map<String, String>) entry.getOrDefault("fields", Map.of())).forEach((to, from) -> targetRow.set(to, rows.get(0).get(from)));
                ((Map<String, Object>) entry.getOrDefault("values", Map.of())).forEach(targetRow::set);
                fillEntries(targetRow, (Map<String, Map<String, Object>>) entry.getOrDefault("entries", Map.of()), rows);
            }
        });
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        return pushAndSave(args, null);
    }

    /** Converts, then saves the targets through their save operation where the metadata has one. */
    public static ConvertOperationResult pushAndSave(PushArgs args, OperateOption option) {
        ConvertOperationResult result;
        try {
            result = push(args);
        } catch (RuntimeException e) {
            result = new ConvertOperationResult();
            result.fail(null, e.getMessage() == null ? e.toString() : e.getMessage());
            return result;
        }
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObject[] targets = result.getTargets().toArray(new DynamicObject[0]);
        String target = args.getTargetEntityNumber();
        if (Metadata.operation(target, "save") != null) {
            OperationResult saved = OperationServiceHelper.executeOperate("save", target, targets, option);
            if (!saved.isSuccess()) {
                result.fail(null, saved.getMessage());
                return result;
            }
        } else {
            SaveServiceHelper.save(targets);
        }
        for (DynamicObject obj : targets) {
            result.getTargetBillIds().add(obj.getPkValue());
        }
        return result;
    }
}
