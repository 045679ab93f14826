package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Select lists built from an entity's metadata.
 */
public class DynamicObjectUtil {

    /** The entity's header fields, comma separated; entries are left out, id only when asked. */
    public static String getSelectfields(String entityName, boolean includeId) {
        return String.join(",", fields(EntityMetadataCache.getDataEntityType(entityName), "", includeId));
    }

    /** Appends the fields of one entry as "entry.field" to a select list. */
    public static String getEntrySelectfields(String selector, String entityName, String entryName, boolean includeId) {
        DynamicObjectType entryType = ((EntryProp) EntityMetadataCache.getDataEntityType(entityName).getProperty(entryName)).getItemType();
        List<String> fields = fields(entryType, entryName + ".", includeId);
        return selector == null || selector.isEmpty() ? String.join(",", fields) : selector + "," + String.join(",", fields);
    }

    private static List<String> fields(DynamicObjectType type, String prefix, boolean includeId) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp || (!includeId && "id".equals(property.getName()))) {
                continue;
            }
            fields.add(prefix + property.getName());
        }
        return fields;
    }
}
