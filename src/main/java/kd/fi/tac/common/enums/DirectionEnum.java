/*
 * The debit/credit direction as the dc fields hold it: "1" for debit (credit is "-1"). The dc of a
 * business record comes from the voucher line's direction and is compared with the account's own
 * dc and the balance direction.
 */
package kd.fi.tac.common.enums;

public enum DirectionEnum {
    /**
     * 借方
     */
    DEBIT("1", "借方");

    private final String value;
    private final String name;

    DirectionEnum(String value, String name) {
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
