/*
 * The execution status of a verification log (field executestatus of tac_verifylog): running,
 * finished, or failed. The log cleaning task deletes only finished logs.
 */
package kd.fi.tac.common.enums;

public enum VerifyLogExecStatusEnum {
    /**
     * 执行中
     */
    DOING("A", "执行中"),
    /**
     * 执行完成
     */
    DONE("B", "执行完成"),
    /**
     * 执行失败
     */
    FAILED("C", "执行失败");

    private final String value;
    private final String name;

    VerifyLogExecStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
