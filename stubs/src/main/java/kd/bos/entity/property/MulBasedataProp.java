// Stand-in for the platform's MulBasedataProp: a field that holds several references to a base-data
// entity, one row each, the reference under "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
