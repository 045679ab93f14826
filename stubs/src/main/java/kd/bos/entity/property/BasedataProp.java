// Stand-in for the platform's BasedataProp: a field that references a record of a base-data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, Object.class, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
