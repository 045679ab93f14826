// Stand-in for the platform's OperateErrorInfo: a message of an operation about one bill.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
