package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * New empty data entities: of an entity ("srm_score"), of an entry row ("srm_supplier.entry_bank")
 * or of a given type.
 */
public class ORMUtil {

    public static DynamicObject newDynamicObject(String entityName) {
        String[] names = entityName.split("\\.");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(names[0]);
        for (int i = 1; i < names.length; i++) {
            type = ((DynamicCollectionProperty) type.getProperty(names[i])).getItemType();
        }
        return newDynamicObject(type);
    }

    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
