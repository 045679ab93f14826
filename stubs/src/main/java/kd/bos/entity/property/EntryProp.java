// Stand-in for the platform's EntryProp: an entry (rows of an EntryType) with its key field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {
    private final String keyFieldId;

    public EntryProp(String name, EntryType itemType, String keyFieldId) {
        super(name, itemType);
        this.keyFieldId = keyFieldId;
    }

    public String getKeyFieldId() {
        return keyFieldId;
    }
}
