// Stand-in for the platform's BeforeOperationArgs: the event before the operation's transaction;
// a plugin may cancel the operation with a message.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {
    public boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, validExtDataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
