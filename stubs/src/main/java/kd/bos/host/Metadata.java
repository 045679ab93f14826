// Part of the platform stand-in: reads the project's metadata, every JSON file under "metadata/"
// on the class path, and merges them. A file holds any of:
//   "entities":    {entity: {"table": other entity or "entity.entry.subentry" whose records it
//                   shares, "billno": the field that holds the bill number (default billno),
//                   "fields": {field: spec}}} ("id": "text" keys records by text); a spec is "text", "boolean", "int", "long",
//                   "decimal", "date", "basedata ENTITY", "mulbasedata ENTITY", "attachment",
//                   {"type": ..., "default": ...}, or an entry {"key": field, "fields": {...}}
//   "operations":  {entity: {operation key: {"plugins": [...], "validators": [...],
//                   "effect": {"save": true, "delete": true, "set": {...}, "push": target,
//                   "message": title}}}}
//   "conversions": [{"source", "target", "fields", "values", "groupBy", "entries", "plugins"}]
//   "services":    {"cloud/app/service": class}
//   "extensions":  {extension point: [class, ...]}
//   "records":     {entity: [record, ...]}, preset records that the product ships
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

@SuppressWarnings("unchecked")
public final class Metadata {
    private static final Map<String, Map<String, Object>> ENTITIES = new LinkedHashMap<>();
    private static final Map<String, Map<String, Map<String, Object>>> OPERATIONS = new HashMap<>();
    private static final List<Map<String, Object>> CONVERSIONS = new ArrayList<>();
    private static final Map<String, String> SERVICES = new HashMap<>();
    private static final Map<String, List<String>> EXTENSIONS = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> RECORDS = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, MainEntityType> STORAGE = new HashMap<>();

    static {
        try {
            Enumeration<URL> dirs = Metadata.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                Arrays.sort(files);
                for (File file : files) {
                    merge(new ObjectMapper().readValue(file, LinkedHashMap.class));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the metadata", e);
        }
    }

    private Metadata() {
    }

    private static void merge(Map<String, Object> file) {
        Map<String, Map<String, Object>> entities = (Map<String, Map<String, Object>>) file.getOrDefault("entities", Map.of());
        entities.forEach((name, entity) -> {
            Map<String, Object> known = ENTITIES.computeIfAbsent(name, k -> new LinkedHashMap<>(Map.of("fields", new LinkedHashMap<>())));
            for (String key : new String[] {"table", "name", "billno"}) {
                if (entity.containsKey(key)) {
                    known.put(key, entity.get(key));
                }
            }
            mergeFields(name, (Map<String, Object>) known.get("fields"), (Map<String, Object>) entity.getOrDefault("fields", Map.of()));
        });
        Map<String, Map<String, Map<String, Object>>> operations = (Map<String, Map<String, Map<String, Object>>>) file.getOrDefault("operations", Map.of());
        operations.forEach((entity, keys) -> keys.forEach((key, operation) -> {
            Map<String, Object> known = OPERATIONS.computeIfAbsent(entity, k -> new HashMap<>()).computeIfAbsent(key, k -> new HashMap<>());
            for (String list : new String[] {"plugins", "validators"}) {
                List<String> all = (List<String>) known.computeIfAbsent(list, k -> new ArrayList<String>());
                all.addAll((List<String>) operation.getOrDefault(list, List.of()));
            }
            if (operation.containsKey("effect")) {
                known.put("effect", operation.get("effect"));
            }
        }));
        CONVERSIONS.addAll((List<Map<String, Object>>) file.getOrDefault("conversions", List.of()));
        SERVICES.putAll((Map<String, String>) file.getOrDefault("services", Map.of()));
        ((Map<String, List<String>>) file.getOrDefault("extensions", Map.of()))
                .forEach((point, classes) -> EXTENSIONS.computeIfAbsent(point, k -> new ArrayList<>()).addAll(classes));
        ((Map<String, List<Map<String, Object>>>) file.getOrDefault("records", Map.of()))
                .forEach((entity, records) -> RECORDS.computeIfAbsent(entity, k -> new ArrayList<>()).addAll(records));
    }

    private static void mergeFields(String owner, Map<String, Object> known, Map<String, Object> fields) {
        fields.forEach((field, spec) -> {
            Object old = known.get(field);
            if (old instanceof Map && ((Map<String, Object>) old).containsKey("fields") && spec instanceof Map
                    && ((Map<String, Object>) spec).containsKey("fields")) {
                mergeFields(owner + "." + field, (Map<String, Object>) ((Map<String, Object>) old).get("fields"),
                        (Map<String, Object>) ((Map<String, Object>) spec).get("fields"));
                ((Map<String, Object>) spec).forEach((k, v) -> ((Map<String, Object>) old).putIfAbsent(k, v));
            } else if (old != null && !old.equals(spec)) {
                throw new IllegalStateException("field " + owner + "." + field + " is declared as " + old + " and as " + spec);
            } else {
                known.put(field, spec);
            }
        });
    }

    public static boolean hasEntity(String entity) {
        return ENTITIES.containsKey(entity);
    }

    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            Map<String, Object> spec = ENTITIES.get(entity);
            if (spec == null) {
                throw new IllegalArgumentException("entity " + entity + " is not in the metadata");
            }
            type = new MainEntityType(entity);
            type.setDisplayName((String) spec.get("name"));
            type.registerProperty(idField(entity));
            addFields(type, (Map<String, Object>) spec.get("fields"));
            TYPES.put(entity, type);
        }
        return type;
    }

    /** The type records are stored in: all fields of the entities that share the table. */
    public static synchronized MainEntityType storageType(String table) {
        MainEntityType type = STORAGE.get(table);
        if (type == null) {
            type = new MainEntityType(table);
            List<String> sharing = new ArrayList<>();
            if (ENTITIES.containsKey(table)) {
                sharing.add(table);
            }
            ENTITIES.keySet().stream().filter(e -> !e.equals(table) && table.equals(ENTITIES.get(e).get("table"))).forEach(sharing::add);
            if (sharing.isEmpty()) {
                throw new IllegalArgumentException("entity " + table + " is not in the metadata");
            }
            type.registerProperty(idField(sharing.get(0)));
            for (String entity : sharing) {
                addFields(type, (Map<String, Object>) ENTITIES.get(entity).get("fields"));
            }
            STORAGE.put(table, type);
        }
        return type;
    }

    public static List<String> entityNames() {
        return new ArrayList<>(ENTITIES.keySet());
    }

    /** The primary key: a long, or the type the entity's fields give "id" (an entity keyed by its number). */
    private static DynamicProperty idField(String entity) {
        return field("id", ((Map<String, Object>) ENTITIES.get(entity).get("fields")).getOrDefault("id", "long"));
    }

    private static void addFields(DynamicObjectType type, Map<String, Object> fields) {
        fields.forEach((name, spec) -> {
            if (spec instanceof Map && ((Map<String, Object>) spec).containsKey("fields")) {
                if (type.getProperty(name) instanceof EntryProp) {
                    // an entry that another entity sharing the table declares too: its rows hold both entities' fields
                    addFields(((EntryProp) type.getProperty(name)).getItemType(), (Map<String, Object>) ((Map<String, Object>) spec).get("fields"));
                    return;
                }
                EntryType entryType = new EntryType(name);
                entryType.registerProperty(new DynamicProperty("id", Long.class, 0L));
                entryType.registerProperty(new DynamicProperty("seq", Integer.class, 0));
                addFields(entryType, (Map<String, Object>) ((Map<String, Object>) spec).get("fields"));
                type.registerProperty(new EntryProp(name, entryType, (String) ((Map<String, Object>) spec).get("key")));
            } else {
                type.registerProperty(field(name, spec));
            }
        });
    }

    private static DynamicProperty field(String name, Object spec) {
        Object defaultValue = null;
        if (spec instanceof Map) {
            defaultValue = ((Map<String, Object>) spec).get("default");
            spec = ((Map<String, Object>) spec).get("type");
        }
        String[] words = spec.toString().trim().split("\\s+");
        switch (words[0]) {
            case "basedata":
                return new BasedataProp(name, words[1]);
            case "mulbasedata":
            case "attachment":
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.registerProperty(new DynamicProperty("id", Long.class, 0L));
                rowType.registerProperty(new BasedataProp("fbasedataid", words.length > 1 ? words[1] : "bd_attachment"));
                return words[0].equals("attachment") ? new AttachmentProp(name, rowType) : new MulBasedataProp(name, rowType, words[1]);
            default:
                DynamicProperty plain = new DynamicProperty(name, javaType(words[0]), null);
                return new DynamicProperty(name, plain.getPropertyType(), defaultValue == null ? zero(words[0]) : plain.convert(defaultValue));
        }
    }

    private static Class<?> javaType(String word) {
        switch (word) {
            case "text":
                return String.class;
            case "boolean":
                return Boolean.class;
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            default:
                throw new IllegalArgumentException("unknown field type " + word);
        }
    }

    private static Object zero(String word) {
        switch (word) {
            case "boolean":
                return Boolean.FALSE;
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    /** The records an entity reads and writes: its own, another entity's, or rows of an entry. */
    public static String table(String entity) {
        type(entity);
        return (String) ENTITIES.get(entity).getOrDefault("table", entity);
    }

    /** The field that holds the entity's bill number. */
    public static String billNoField(String entity) {
        return (String) ENTITIES.getOrDefault(entity, Map.of()).getOrDefault("billno", "billno");
    }

    public static Map<String, Object> operation(String entity, String key) {
        return OPERATIONS.getOrDefault(entity, Map.of()).get(key);
    }

    public static List<Map<String, Object>> conversions() {
        return Collections.unmodifiableList(CONVERSIONS);
    }

    public static String service(String name) {
        return SERVICES.get(name);
    }

    public static List<String> extensions(String point) {
        return EXTENSIONS.getOrDefault(point, List.of());
    }

    public static Map<String, List<Map<String, Object>>> records() {
        return RECORDS;
    }

    /** Creates an instance of a class that the metadata names. */
    public static <T> T instance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
