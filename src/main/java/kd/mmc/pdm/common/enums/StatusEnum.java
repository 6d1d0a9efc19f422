/*
 * Maps document statuses to the letter codes that queries compare against the status field.
 */
package kd.mmc.pdm.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    /** 已提交 */
    SUBMITED("B"),
    /** 已审核 */
    AUDITED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
