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
    DEBIT("1");

    private final String value;

    DirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
