/*
 * Carries what one data-handle run needs: the id of its task configuration and, optionally, the
 * source bill (entity key, id as text, result field) whose field receives the outcome message. The
 * service builds it from JSON, and scene callers fill it in directly.
 */
package kd.scm.common.helper.datahandle;

/**
 * Input of a data-handle task: the task configuration (pbd_srmdatasetting) and the source bill
 * whose result field takes the outcome. Travels as JSON.
 */
public class PurDataHandleArgs {
    /**
     * Primary key of the pbd_srmdatasetting record; when it is null, execute returns a failure
     * without running any action.
     */
    private Long taskConfigId;
    private String sourceBillType;
    private String sourceBillkey;
    private String sourceBillId;
    private String sourceBillResultFiled;
    private Long supId;

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillkey() {
        return sourceBillkey;
    }

    public void setSourceBillkey(String sourceBillkey) {
        this.sourceBillkey = sourceBillkey;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    /**
     * Name of the bill field that is set to the run's message; when it is blank, no bill is loaded
     * or saved.
     */
    public String getSourceBillResultFiled() {
        return sourceBillResultFiled;
    }

    public void setSourceBillResultFiled(String sourceBillResultFiled) {
        this.sourceBillResultFiled = sourceBillResultFiled;
    }

    public Long getSupId() {
        return supId;
    }

    public void setSupId(Long supId) {
        this.supId = supId;
    }
}
