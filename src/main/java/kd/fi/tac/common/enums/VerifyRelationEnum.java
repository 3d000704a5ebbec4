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
    SAME("1"),
    /**
     * 异向核销
     */
    DIFF("2");

    private final String value;

    VerifyRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
