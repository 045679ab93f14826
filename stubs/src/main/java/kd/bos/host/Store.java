// Part of the platform stand-in: the in-memory data store behind BusinessDataServiceHelper,
// QueryServiceHelper and SaveServiceHelper. It keeps the records of each entity (or of the entity
// whose records it shares), evaluates QFilters on records and entry rows, builds flat query rows,
// and merges saves into the stored records: a loaded record writes back only what was set on it.
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

@SuppressWarnings("unchecked")
public final class Store {
    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables;

    private Store() {
    }

    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables() {
        if (tables == null) {
            reset();
        }
        return tables;
    }

    /** Empties the store and puts back the preset records of the metadata. */
    public static synchronized void reset() {
        tables = new HashMap<>();
        loadRecords(Metadata.records());
    }

    /** Stores records given as maps: entity name to a list of field maps. */
    public static synchronized void loadRecords(Map<String, List<Map<String, Object>>> records) {
        records.forEach((entity, list) -> list.forEach(map -> save(fromMap(Metadata.type(entity), map))));
    }

    public static Object normalizeId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        if (id instanceof Number) {
            long value = ((Number) id).longValue();
            return value == 0L ? null : value;
        }
        String text = id.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        return text.matches("-?\\d+") ? Long.valueOf(text) : text;
    }

    /** The records of an entity as they are stored: its own, another entity's, or entry rows. */
    private static List<DynamicObject> live(String entity) {
        String[] parts = Metadata.table(entity).split("\\.");
        Metadata.storageType(parts[0]);
        List<DynamicObject> rows = new ArrayList<>(tables().getOrDefault(parts[0], new LinkedHashMap<>()).values());
        for (int i = 1; i < parts.length; i++) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                next.addAll(row.getDynamicObjectCollection(parts[i]));
            }
            rows = next;
        }
        return rows;
    }

    private static DynamicObject liveById(String entity, Object id) {
        Object key = normalizeId(id);
        if (key == null) {
            return null;
        }
        String table = Metadata.table(entity);
        if (!table.contains(".")) {
            Metadata.storageType(table);
            return tables().getOrDefault(table, new LinkedHashMap<>()).get(key);
        }
        return live(entity).stream().filter(r -> key.equals(r.getPkValue())).findFirst().orElse(null);
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject record = liveById(entity, id);
        return record == null ? null : loaded(record, Metadata.type(entity));
    }

    /** The record a base-data field points at, or null when there is none. */
    public static DynamicObject reference(String entity, Object id) {
        return get(entity, id);
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Metadata.type(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] match : select(entity, List.of(), filters, orderBy)) {
            DynamicObject record = (DynamicObject) match[0];
            if (result.stream().noneMatch(r -> r.getPkValue().equals(record.getPkValue()))) {
                result.add(loaded(record, type));
            }
        }
        return result;
    }

    /** Flat rows named as selected ("supplier.id", "a.b alias"), one per entry row when an entry is read. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Metadata.type(entity);
        List<String[]> selects = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+(as\\s+)?");
            if (!words[0].isEmpty()) {
                selects.add(new String[] {normalize(type, words[0]), words[words.length - 1]});
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        selects.forEach(s -> rowType.registerProperty(new DynamicProperty(s[1], Object.class, null)));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        List<String> paths = selects.stream().map(s -> s[0]).toList();
        for (Object[] match : select(entity, paths, filters, orderBy)) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] s : selects) {
                Object value = resolve((DynamicObject) match[0], (Map<String, DynamicObject>) match[1], s[0]);
                row.set(s[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        rows.setModified(false);
        return rows;
    }

    /** Records with the entry rows that pass the filters, sorted: each as {record, rows by entry path}. */
    private static List<Object[]> select(String entity, List<String> paths, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Metadata.type(entity);
        Set<String> filterPaths = new LinkedHashSet<>();
        List<QFilter> conditions = filters == null ? List.of() : Arrays.stream(filters).filter(f -> f != null).toList();
        conditions.forEach(f -> f.collectProperties(filterPaths));
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.isBlank()) {
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                order.add(new String[] {normalize(type, words[0]), words.length > 1 ? words[1].toLowerCase() : "asc"});
            }
        }
        Set<String> keys = new LinkedHashSet<>();
        paths.forEach(p -> keys.addAll(collectionKeys(type, p)));
        filterPaths.forEach(p -> keys.addAll(collectionKeys(type, normalize(type, p))));
        order.forEach(o -> keys.addAll(collectionKeys(type, o[0])));
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject record : live(entity)) {
            for (Map<String, DynamicObject> rows : expand(record, keys)) {
                if (conditions.stream().allMatch(f -> f.test(p -> resolve(record, rows, normalize(type, p))))) {
                    matches.add(new Object[] {record, rows});
                }
            }
        }
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String[] o : order) {
            Comparator<Object[]> next = (a, b) -> {
                Object x = resolve((DynamicObject) a[0], (Map<String, DynamicObject>) a[1], o[0]);
                Object y = resolve((DynamicObject) b[0], (Map<String, DynamicObject>) b[1], o[0]);
                int result = x == null ? (y == null ? 0 : -1) : y == null ? 1 : QFilter.order(x, y);
                return "desc".equals(o[1]) ? -result : result;
            };
            comparator = comparator.thenComparing(next);
        }
        matches.sort(comparator);
        return matches;
    }

    /** Lets a path start at an entry nested in another ("subentry.scorer" for "entry.subentry.scorer"). */
    private static String normalize(DynamicObjectType type, String path) {
        String head = path.split("\\.")[0];
        if (type.getProperty(head) != null || head.endsWith("_id")) {
            return path;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && !(property instanceof MulBasedataProp)) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                if (itemType.getProperty(head) instanceof DynamicCollectionProperty) {
                    return property.getName() + "." + path;
                }
            }
        }
        return path;
    }

    /** The entries a path passes through, as paths from the record ("entry", "entry.subentry"). */
    private static List<String> collectionKeys(DynamicObjectType type, String path) {
        List<String> keys = new ArrayList<>();
        String prefix = "";
        for (String segment : path.split("\\.")) {
            DynamicProperty property = type.getProperty(segment);
            if (!(property instanceof DynamicCollectionProperty)) {
                break;
            }
            keys.add(prefix + segment);
            prefix = prefix + segment + ".";
            type = ((DynamicCollectionProperty) property).getItemType();
        }
        return keys;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject record, Collection<String> keys) {
        List<String> sorted = new ArrayList<>(keys);
        sorted.sort(Comparator.comparingInt(k -> k.split("\\.").length));
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String key : sorted) {
            int dot = key.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> rows : result) {
                DynamicObject parent = dot < 0 ? record : rows.get(key.substring(0, dot));
                List<DynamicObject> children = parent == null ? List.of() : parent.getDynamicObjectCollection(key.substring(dot + 1));
                if (children.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(rows);
                    copy.put(key, null);
                    next.add(copy);
                }
                for (DynamicObject child : children) {
                    Map<String, DynamicObject> copy = new HashMap<>(rows);
                    copy.put(key, child);
                    next.add(copy);
                }
            }
            result = next;
        }
        return result;
    }

    /** The value of a path on a record, entry paths read from the given rows; base data gives its id. */
    private static Object resolve(DynamicObject record, Map<String, DynamicObject> rows, String path) {
        String[] segments = path.split("\\.");
        DynamicObject current = record;
        String prefix = "";
        for (int i = 0; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            DynamicProperty property = current.getDynamicObjectType().getProperty(segments[i]);
            if (property instanceof DynamicCollectionProperty) {
                String key = prefix + segments[i];
                current = rows.get(key);
                if (current == null || last) {
                    return current == null ? null : current.getPkValue();
                }
                prefix = key + ".";
            } else if (property instanceof BasedataProp) {
                Object id = current.getRaw(property);
                if (last || (i == segments.length - 2 && "id".equals(segments[i + 1]))) {
                    return id == null ? 0L : id;
                }
                // read afresh: a stored record must not keep a copy of the record it points at
                DynamicObject ref = id == null ? null : reference(((BasedataProp) property).getBaseEntityId(), id);
                return ref == null ? null : ref.get(String.join(".", Arrays.copyOfRange(segments, i + 1, segments.length)));
            } else {
                return current.get(String.join(".", Arrays.copyOfRange(segments, i, segments.length)));
            }
        }
        return current;
    }

    /** Stores an entity's object: a new record whole, a loaded one by what was set on it. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        String table = Metadata.table(entity);
        DynamicObject stored = liveById(entity, obj.getPkValue());
        if (stored != null) {
            merge(stored, obj);
        } else if (table.contains(".")) {
            throw new IllegalStateException(entity + " " + obj.getPkValue() + " has no row in " + table);
        } else {
            DynamicObject record = copy(obj, Metadata.storageType(table));
            record.markSaved();
            tables().computeIfAbsent(table, t -> new LinkedHashMap<>()).put(record.getPkValue(), record);
        }
        obj.markSaved();
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getDynamicObjectType().getPrimaryKey() != null && normalizeId(obj.getPkValue()) == null) {
            obj.set("id", ID.genLongId());
        }
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.getRaw(property)) {
                    DynamicProperty seqProperty = row.getDynamicObjectType().getProperty("seq");
                    if (seqProperty != null && row.getInt("seq") == 0) {
                        row.set(seqProperty, seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    private static void merge(DynamicObject target, DynamicObject source) {
        boolean whole = !source.isFromDatabase();
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            DynamicProperty targetProperty = target.getDynamicObjectType().getProperty(property.getName());
            if (targetProperty == null || !(whole || source.isChanged(property))) {
                continue;
            }
            boolean rows = property instanceof DynamicCollectionProperty;
            if (rows != targetProperty instanceof DynamicCollectionProperty) {
                continue;
            }
            if (rows) {
                DynamicObjectCollection mine = (DynamicObjectCollection) target.getRaw(targetProperty);
                List<DynamicObject> merged = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) source.getRaw(property)) {
                    DynamicObject old = mine.stream().filter(r -> r.getPkValue().equals(row.getPkValue())).findFirst().orElse(null);
                    if (old != null) {
                        merge(old, row);
                        merged.add(old);
                    } else {
                        DynamicObject copy = copy(row, ((DynamicCollectionProperty) targetProperty).getItemType());
                        copy.markSaved();
                        merged.add(copy);
                    }
                }
                mine.clear();
                mine.addAll(merged);
                mine.setModified(false);
            } else {
                target.setRaw(targetProperty, copyValue(source.getRaw(property)));
            }
        }
    }

    public static synchronized void delete(String entity, Object id) {
        DynamicObject record = liveById(entity, id);
        if (record == null) {
            return;
        }
        String table = Metadata.table(entity);
        if (table.contains(".")) {
            DynamicObject parent = (DynamicObject) record.getParent();
            parent.getDynamicObjectCollection(table.substring(table.lastIndexOf('.') + 1)).remove(record);
        } else {
            tables().get(table).remove(record.getPkValue());
        }
    }

    /** The entities whose stored records point at a record through base data (the record itself aside). */
    public static synchronized Set<String> referencing(String entity, Object id) {
        Object key = normalizeId(id);
        Set<String> result = new LinkedHashSet<>();
        for (String table : Metadata.entityNames()) {
            if (!table.equals(Metadata.table(table))) {
                continue;
            }
            for (DynamicObject record : tables().getOrDefault(table, new LinkedHashMap<>()).values()) {
                boolean self = table.equals(Metadata.table(entity)) && record.getPkValue().equals(key);
                if (!self && pointsAt(record, entity, key)) {
                    result.add(table);
                }
            }
        }
        return result;
    }

    private static boolean pointsAt(DynamicObject obj, String entity, Object key) {
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.getRaw(property);
            if (property instanceof BasedataProp && key.equals(value) && Metadata.hasEntity(((BasedataProp) property).getBaseEntityId())
                    && Metadata.table(((BasedataProp) property).getBaseEntityId()).equals(Metadata.table(entity))) {
                return true;
            }
            if (value instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) value).stream().anyMatch(r -> pointsAt(r, entity, key))) {
                return true;
            }
        }
        return false;
    }

    /** A copy of a record with the values of the given type's properties, marked as loaded. */
    private static DynamicObject loaded(DynamicObject record, DynamicObjectType type) {
        DynamicObject copy = copy(record, type);
        copy.markSaved();
        return copy;
    }

    /** A new object of the given type holding the source's values of the same names, rows copied too. */
    public static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            DynamicProperty target = type.getProperty(property.getName());
            if (target == null) {
                continue;
            }
            boolean rows = property instanceof DynamicCollectionProperty;
            if (rows && target instanceof DynamicCollectionProperty) {
                DynamicObjectCollection collection = (DynamicObjectCollection) copy.getRaw(target);
                for (DynamicObject row : (DynamicObjectCollection) source.getRaw(property)) {
                    collection.add(copy(row, ((DynamicCollectionProperty) target).getItemType()));
                }
            } else if (!rows && !(target instanceof DynamicCollectionProperty)) {
                copy.setRaw(target, copyValue(source.getRaw(property)));
            }
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        tables().forEach((table, records) -> {
            LinkedHashMap<Object, DynamicObject> rows = new LinkedHashMap<>();
            records.forEach((id, record) -> rows.put(id, loaded(record, record.getDynamicObjectType())));
            copy.put(table, rows);
        });
        return copy;
    }

    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot;
    }

    /** A record from a map of field values: base data by id, entries as lists of maps. */
    public static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> map) {
        DynamicObject obj = new DynamicObject(type);
        map.forEach((name, value) -> {
            DynamicProperty property = type.getProperty(name);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object item : (List<Object>) value) {
                    rows.add(item instanceof Map ? fromMap(rows.getDynamicObjectType(), (Map<String, Object>) item)
                            : fromMap(rows.getDynamicObjectType(), Map.of("fbasedataid", item)));
                }
            } else {
                obj.set(name, value);
            }
        });
        return obj;
    }

    /** The values of an object as a map, for printing: base data as ids, entries as lists. */
    public static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.getRaw(property);
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(r -> rows.add(toMap(r)));
                value = rows.isEmpty() ? null : rows;
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            if (value != null) {
                map.put(property.getName(), value);
            }
        }
        return map;
    }

    /** Every stored record, per table, as maps. */
    public static synchronized Map<String, List<Map<String, Object>>> dump() {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        tables().keySet().stream().sorted().forEach(table -> {
            List<Map<String, Object>> records = new ArrayList<>();
            tables().get(table).values().forEach(r -> records.add(toMap(r)));
            result.put(table, records);
        });
        return result;
    }
}
