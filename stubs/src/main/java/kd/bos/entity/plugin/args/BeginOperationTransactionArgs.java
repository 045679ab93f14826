// Stand-in for the platform's BeginOperationTransactionArgs.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class BeginOperationTransactionArgs extends OperationArgs {
    public BeginOperationTransactionArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, validExtDataEntities);
    }
}
