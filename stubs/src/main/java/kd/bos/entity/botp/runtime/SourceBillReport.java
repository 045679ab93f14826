// Stand-in for the platform's SourceBillReport: what became of one source bill in a conversion.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String failMessage;

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
