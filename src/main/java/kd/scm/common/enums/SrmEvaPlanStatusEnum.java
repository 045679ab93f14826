package kd.scm.common.enums;

/**
 * Status codes of evaluation plans (srm_evaplan, srm_evaplan_batch bizstatus). toString gives the
 * code, so a constant set into a text field stores it.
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

    @Override
    public String toString() {
        return value;
    }
}
