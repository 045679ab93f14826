// Stand-in for the platform's OperationResult: whether an operation succeeded, the bills it did,
// and its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    /** Fails the result with a message. */
    public void addError(String text) {
        success = false;
        allErrorOrValidateInfo.add(new OperateErrorInfo(text));
        message = message == null ? text : message + "\n" + text;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", successPkIds=" + successPkIds + ", message=" + message + "}";
    }
}
