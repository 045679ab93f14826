package kd.scm.common.enums;

/**
 * Status codes of score sheets (srm_score bizstatus, cfmstatus).
 */
public enum SrmScoreStatusEnum {
    /** 待开始 */
    TOBESTART("A"),
    /** 待评分 */
    TOBESCORE("B"),
    /** 已评分 */
    SCORED("C"),
    /** 已结束 */
    ENDED("Z");

    private final String value;

    SrmScoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
