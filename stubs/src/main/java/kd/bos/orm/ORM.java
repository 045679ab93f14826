// Stand-in for the platform's ORM: new empty data entities of a metadata type.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.type(entityName));
    }
}
