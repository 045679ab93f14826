// Stand-in for the platform's ExtendedDataEntity: a data entity handed to validators and
// conversion plugins, with values of its own beside the entity's (such as "ConvertSource").
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** A value of this wrapper, else the entity's property of that name. */
    public Object getValue(String name) {
        if (values.containsKey(name) || dataEntity.getDynamicObjectType().getProperty(name) == null) {
            return values.get(name);
        }
        return dataEntity.get(name);
    }

    /** Sets the entity's property of that name, else a value of this wrapper. */
    public void setValue(String name, Object value) {
        if (dataEntity.getDynamicObjectType().getProperty(name) != null) {
            dataEntity.set(name, value);
        } else {
            values.put(name, value);
        }
    }
}
