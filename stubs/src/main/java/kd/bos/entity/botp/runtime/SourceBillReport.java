// Stand-in for the platform's SourceBillReport: what became of one source bill in a conversion.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
