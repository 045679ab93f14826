package kd.scm.common.enums;

/**
 * Status codes of evaluation plans (srm_evaplan, srm_evaplan_batch bizstatus).
 */
public enum SrmEvaPlanStatusEnum {
    /** 待评分 */
    TOBESCORE("B");

    private final String value;

    SrmEvaPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
