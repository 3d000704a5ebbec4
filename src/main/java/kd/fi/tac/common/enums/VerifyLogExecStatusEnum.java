/*
 * The execution status of a verification log (field executestatus of tac_verifylog): running,
 * finished, or failed. The log cleaning task deletes only finished logs.
 */
package kd.fi.tac.common.enums;

public enum VerifyLogExecStatusEnum {
    /**
     * 执行中
     */
    DOING("A"),
    /**
     * 执行完成
     */
    DONE("B"),
    /**
     * 执行失败
     */
    FAILED("C");

    private final String value;

    VerifyLogExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
