// Stand-in for the platform's AfterOperationArgs: the event after the operation's transaction.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, validExtDataEntities);
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return getValidExtDataEntities();
    }
}
