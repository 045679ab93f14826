package kd.scm.common.enums;

/**
 * Audit status codes of SRM bills (auditstatus).
 */
public enum SrmSupplierStatusEnum {
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C"),
    /** 注册成功 */
    SUCCESS("Z");

    private final String value;

    SrmSupplierStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
