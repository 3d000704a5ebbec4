/*
 * Serializable holder for one account line of a TAC. It records the bill and entry it belongs to,
 * book type, account, funds business, currencies, amounts, rate and rate type,
 * accounting-dimension values, booking date, period and debit/credit flag. AccountMatcher reads
 * its account ID and dimension map to test it against business records. All members are plain
 * accessors. toString leaves out bookDate, periodId and dc.
 */
package kd.fi.tac.common.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * TAC会计科目信息
 *
 */
public class AccountResultVo implements Serializable {
    /**
     * 科目分录PK
     */
    private String billEntryId;
    /**
     * 科目分录所属TAC
     */
    private String billId;
    /**
     * 科目所属账簿类型
     */
    private Long bookTypeId;
    /**
     * 会计科目
     */
    private Long accountId;
    /**
     * 资金业务
     */
    private String tacfunds;
    /**
     * 科目币种
     */
    private Long accCurrencyId;
    /**
     * 科目本位币
     */
    private Long accBaseCurrencyId = 0L;
    /**
     * 科目金额
     */
    private BigDecimal amount;
    /**
     * 科目本位币金额
     */
    private BigDecimal baseAmount;
    /**
     * 科目汇率
     */
    private BigDecimal exchangeRate;
    /**
     * 汇率类型
     */
    private String exchType;
    /**
     * 核算维度，只包括核算维度相关字段
     * key：核算维度
     * value：维度对应的值
     */
    private Map<Long, Object> asstactDims = new HashMap<>(2);
    // TAC分录的记账日期、期间
    private Date bookDate;
    private Long periodId;
    /**
     * 借贷方向字段
     */
    private String dc;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(String billEntryId) {
        this.billEntryId = billEntryId;
    }

    /**
     * isDimMatch uses this as the second-level key into the account infos, after the business
     * record's org ID.
     */
    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getTacfunds() {
        return tacfunds;
    }

    public void setTacfunds(String tacfunds) {
        this.tacfunds = tacfunds;
    }

    public Long getAccCurrencyId() {
        return accCurrencyId;
    }

    public void setAccCurrencyId(Long accCurrencyId) {
        this.accCurrencyId = accCurrencyId;
    }

    /**
     * This field starts at 0L rather than null, so an instance that was never set reads 0 here.
     * Passing null to the setter replaces that default.
     */
    public Long getAccBaseCurrencyId() {
        return accBaseCurrencyId;
    }

    public void setAccBaseCurrencyId(Long accBaseCurrencyId) {
        this.accBaseCurrencyId = accBaseCurrencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getBaseAmount() {
        return baseAmount;
    }

    public void setBaseAmount(BigDecimal baseAmount) {
        this.baseAmount = baseAmount;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getExchType() {
        return exchType;
    }

    public void setExchType(String exchType) {
        this.exchType = exchType;
    }

    /**
     * Returns the live map, not a copy, so callers that put entries into it change this object.
     * Keys are dimension type IDs, the same IDs that compareSingleDimension looks up; values are a
     * String for text dimensions and a Long ID for object dimensions.
     */
    public Map<Long, Object> getAsstactDims() {
        return asstactDims;
    }

    /**
     * This replaces the default empty map. A null here makes isDimMatch return false for any
     * account that needs dimensions, the same as an empty map.
     */
    public void setAsstactDims(Map<Long, Object> asstactDims) {
        this.asstactDims = asstactDims;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Holds the line's debit/credit flag as a string. It is not part of toString.
     */
    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    @Override
    public String toString() {
        // The output covers identity, currency, amount and dimension fields only; the date, period
        // and dc fields do not appear.
        return "AccountResultVo{" +
                "billId='" + billId + '\'' +
                ", billEntryId='" + billEntryId + '\'' +
                ", bookTypeId=" + bookTypeId +
                ", accountId=" + accountId +
                ", tacfunds='" + tacfunds + '\'' +
                ", accCurrencyId=" + accCurrencyId +
                ", accBaseCurrencyId=" + accBaseCurrencyId +
                ", amount=" + amount +
                ", baseAmount=" + baseAmount +
                ", exchangeRate=" + exchangeRate +
                ", exchType='" + exchType + '\'' +
                ", asstactDims=" + asstactDims +
                '}';
    }
}
