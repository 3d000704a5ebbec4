/*
 * The relation of the two sides of a verification (field verifyrelation of a verification rule,
 * record and log, and relation of the manual verification form). SAME: both sides move in the same
 * direction and their totals must be equal. DIFF: the sides move in opposite directions and their
 * totals must cancel out.
 */
package kd.fi.tac.common.enums;

public enum VerifyRelationEnum {
    /**
     * 同向核销
     */
    SAME("1", "同向核销"),
    /**
     * 异向核销
     */
    DIFF("2", "异向核销");

    private final String value;
    private final String name;

    VerifyRelationEnum(String value, String name) {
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
