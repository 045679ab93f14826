// Stand-in for the platform's OrmUtils: copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Store;

public class OrmUtils {
    /** A deep copy; with clearPrimaryKeyValue the copy and its rows have no keys, so a save adds them. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = Store.copy(source, source.getDynamicObjectType());
        if (clearPrimaryKeyValue) {
            clearKeys(copy);
        }
        return copy;
    }

    private static void clearKeys(DynamicObject obj) {
        if (obj.getDynamicObjectType().getPrimaryKey() != null) {
            obj.set("id", 0L);
        }
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            if (obj.getRaw(property) instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) obj.getRaw(property)).forEach(OrmUtils::clearKeys);
            }
        }
    }
}
