/*
 * The source types of a business record (field srctype): a business bill, a voucher, or a voucher
 * of the EPM voucher pool. The value is what the srctype combo stores, so code that compares
 * srctype with the literal "BILL" and code that uses BILL.getValue() agree. getCanShowBill lists
 * the source types whose source bill can be opened from a record.
 */
package kd.fi.tac.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum SrcTypeEnum {
    /**
     * 业务单据
     */
    BILL("BILL"),
    /**
     * 凭证
     */
    VP("VP"),
    /**
     * EPM凭证池
     */
    EPMVP("EPMVP");

    private final String value;

    SrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 可以联查来源单据的数据源类型
     *
     * Returns a new list on each call, so a caller may change it freely.
     */
    public static List<String> getCanShowBill() {
        List<String> srcTypes = new ArrayList<>(3);
        srcTypes.add(BILL.getValue());
        srcTypes.add(VP.getValue());
        srcTypes.add(EPMVP.getValue());
        return srcTypes;
    }
}
