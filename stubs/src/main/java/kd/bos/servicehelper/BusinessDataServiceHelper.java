// Stand-in for the platform's BusinessDataServiceHelper: loads whole data entities from the data
// store. Select lists are accepted and every field is loaded; base data is read when asked.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * No cache is kept here: each call reads the store exactly as loadSingle does, unlike the
     * platform, which serves the entity from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    /** Base data is read from the store when a field is read, so there is nothing to fill ahead. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.type(entityName));
    }
}
