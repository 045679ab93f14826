// Part of the platform stand-in: what every operation event hands a plugin, the operation key
// and the data entities that passed validation.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OperationArgs {
    private final String operationKey;
    private final List<ExtendedDataEntity> validExtDataEntities;

    public OperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        this.operationKey = operationKey;
        this.validExtDataEntities = validExtDataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }
}
