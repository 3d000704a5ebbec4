/*
 * Carries a business record ID with its verified amount in the original and the base currency.
 * Both amounts start at BigDecimal.ZERO, so unset amounts read as zero rather than null, while
 * bizRecordId defaults to 0.
 */
package kd.fi.tac.common.pojo;

import java.math.BigDecimal;

public class DisposeParam {

    private long bizRecordId;

    private BigDecimal verifyAmt = BigDecimal.ZERO;

    private BigDecimal verifyAmtBase = BigDecimal.ZERO;

    public long getBizRecordId() {
        return bizRecordId;
    }

    public void setBizRecordId(long bizRecordId) {
        this.bizRecordId = bizRecordId;
    }

    public BigDecimal getVerifyAmt() {
        return verifyAmt;
    }

    public void setVerifyAmt(BigDecimal verifyAmt) {
        this.verifyAmt = verifyAmt;
    }

    public BigDecimal getVerifyAmtBase() {
        return verifyAmtBase;
    }

    public void setVerifyAmtBase(BigDecimal verifyAmtBase) {
        this.verifyAmtBase = verifyAmtBase;
    }
}
