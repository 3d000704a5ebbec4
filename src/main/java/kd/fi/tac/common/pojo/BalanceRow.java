/*
 * Carries one balance record read from an algo Row. It holds org, book type, account, source bill
 * identity and type, dates, currencies, amounts, rate, occupied amounts, balance, data source and
 * a map of custom dimension values. buildBalanceRow builds instances. It copies a fixed set of
 * columns, then one column for each dimConfig key. When asked, it also copies the verify-record
 * columns. Everything else is plain getters and setters, with no checks or derived values.
 */
package kd.fi.tac.common.pojo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;

/**
 * Several fields take their values from columns whose names differ from the field names, so check
 * buildBalanceRow before renaming any query column.
 */
public class BalanceRow {
    /**
     * 余额类型来源：余额进入
     */
    private static final String DATASRC_BAL = "bal";

    /**
     * 核算组织
     */
    private Long orgId;
    /**
     * 账簿类型
     */
    private Long bookTypeId;
    /**
     * 会计科目
     */
    private Long accountId;
    /**
     * 单据分录实体
     */
    private String srcBillEntity;
    /**
     * 单据类型
     */
    private String srcType;
    /**
     * 来源单据编号
     */
    private String srcBillNo;
    /**
     * 发生日期
     */
    private Date bizDate;
    /**
     * 记账日期
     */
    private Date bookDate;
    /**
     * 到期日
     */
    private Date dueDate;
    /**
     * 金额币别
     */
    private Long currencyId;
    /**
     * 金额本位币
     */
    private Long baseCurrencyId;
    /**
     * 价格类型
     */
    private String quotation;
    /**
     * 会计科目币别
     */
    private Long accCurrencyId;
    /**
     * 科目本位币
     */
    private Long accBaseCurrencyId;
    /**
     * 来源单据内码
     */
    private String srcBillId;
    /**
     * 单据分录标识
     */
    private String srcBillEntryId;

    /**
     * 金额
     */
    private BigDecimal amount;

    /**
     * 金额本位币
     */
    private BigDecimal amountBase;

    /**
     * Filled from the "exchangerate" column and kept beside the original and base amounts, without
     * being checked against them.
     */
    private BigDecimal exchangeRate;

    /**
     * 余额类来源单据ID
     */
    private Long bizRecordId;

    /**
     * 单据借贷标识
     */
    private String dc;
    /**
     * 余额借贷方向
     */
    private String balanceDc;

    /**
     * 占用金额(原币)
     */
    private BigDecimal accountOccAmt;
    /**
     * 占用金额(本位币)
     */
    private BigDecimal accountOccAmtBase;

    /*余额(原币）*/
    private BigDecimal balance;
    /*余额(本位币）*/
    private BigDecimal balanceBase;
    /**
     * 数据来源
     */
    private String dataSrc;

    /**
     * 平台单据id
     */
    private Long wfBizRecordId;

    /**
     * These three fields, and wfBizRecordId, are filled only when buildBalanceRow runs with
     * needVerifyRecord true; otherwise they stay null.
     */
    private BigDecimal accVerifyAmtBase;
    private BigDecimal accVerifyAmt;
    private String wfDc;

    // 维度名称与对应值
    private Map<String,Object> dimension;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getSrcBillEntity() {
        return srcBillEntity;
    }

    public void setSrcBillEntity(String srcBillEntity) {
        this.srcBillEntity = srcBillEntity;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(Long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public Long getAccCurrencyId() {
        return accCurrencyId;
    }

    public void setAccCurrencyId(Long accCurrencyId) {
        this.accCurrencyId = accCurrencyId;
    }

    public Long getAccBaseCurrencyId() {
        return accBaseCurrencyId;
    }

    public void setAccBaseCurrencyId(Long accBaseCurrencyId) {
        this.accBaseCurrencyId = accBaseCurrencyId;
    }

    public String getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(String srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillEntryId() {
        return srcBillEntryId;
    }

    public void setSrcBillEntryId(String srcBillEntryId) {
        this.srcBillEntryId = srcBillEntryId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * This is the "bizrecordid" column of the balance row. It is separate from wfBizRecordId,
     * which comes from "entry.bizrecordid" on the joined verify record.
     */
    public Long getBizRecordId() {
        return bizRecordId;
    }

    public void setBizRecordId(Long bizRecordId) {
        this.bizRecordId = bizRecordId;
    }

    /**
     * Filled from the "accdc" column, the balance's own direction, while getDc comes from the
     * bill's "dc" column.
     */
    public String getBalanceDc() {
        return balanceDc;
    }

    public void setBalanceDc(String balanceDc) {
        this.balanceDc = balanceDc;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    /**
     * The occupied amounts come from the "accountoccamt" and "accountoccamtbase" columns, as
     * stored, with no check against the balance.
     */
    public BigDecimal getAccountOccAmt() {
        return accountOccAmt;
    }

    public void setAccountOccAmt(BigDecimal accountOccAmt) {
        this.accountOccAmt = accountOccAmt;
    }

    public BigDecimal getAccountOccAmtBase() {
        return accountOccAmtBase;
    }

    public void setAccountOccAmtBase(BigDecimal accountOccAmtBase) {
        this.accountOccAmtBase = accountOccAmtBase;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getBalanceBase() {
        return balanceBase;
    }

    public void setBalanceBase(BigDecimal balanceBase) {
        this.balanceBase = balanceBase;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public BigDecimal getAmountBase() {
        return amountBase;
    }

    public void setAmountBase(BigDecimal amountBase) {
        this.amountBase = amountBase;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getDataSrc() {
        return dataSrc;
    }

    public void setDataSrc(String dataSrc) {
        this.dataSrc = dataSrc;
    }

    /**
     * Keys are the dimConfig keys used when building; values are the raw row values, of whatever
     * type the row returns.
     */
    public Map<String, Object> getDimension() {
        return dimension;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show up here.
     */
    public void setDimension(Map<String, Object> dimensiion) {
        this.dimension = dimensiion;
    }

    public Long getWfBizRecordId() {
        return wfBizRecordId;
    }

    public void setWfBizRecordId(Long wfBizRecordId) {
        this.wfBizRecordId = wfBizRecordId;
    }

    public BigDecimal getAccVerifyAmtBase() {
        return accVerifyAmtBase;
    }

    public void setAccVerifyAmtBase(BigDecimal accVerifyAmtBase) {
        this.accVerifyAmtBase = accVerifyAmtBase;
    }

    public BigDecimal getAccVerifyAmt() {
        return accVerifyAmt;
    }

    public void setAccVerifyAmt(BigDecimal accVerifyAmt) {
        this.accVerifyAmt = accVerifyAmt;
    }

    public String getWfDc() {
        return wfDc;
    }

    public void setWfDc(String wfDc) {
        this.wfDc = wfDc;
    }

    /**
     * The row must carry every fixed column read below, plus one column named after each dimConfig
     * key. With needVerifyRecord set, it must also carry "wfdc" and the "entry." verify columns.
     */
    public static BalanceRow buildBalanceRow(Row row, Map<String, String> dimConfig, boolean needVerifyRecord) {
        BalanceRow balanceRow = new BalanceRow();

        balanceRow.setOrgId(row.getLong("org"));
        balanceRow.setBookTypeId(row.getLong("booktype"));
        balanceRow.setAccountId(row.getLong("account"));
        balanceRow.setSrcBillEntity(row.getString("srcbillentity"));
        balanceRow.setSrcType(row.getString("srctype"));
        balanceRow.setSrcBillNo(row.getString("srcbillno"));
        balanceRow.setBizDate(row.getDate("bizdate"));
        balanceRow.setBookDate(row.getDate("bookdate"));
        balanceRow.setDueDate(row.getDate("duedate"));
        balanceRow.setCurrencyId(row.getLong("currency"));
        balanceRow.setBaseCurrencyId(row.getLong("basecurrency"));
        balanceRow.setQuotation(row.getString("quotation"));
        balanceRow.setAccCurrencyId(row.getLong("acccurrency"));
        // The column "accbasecur" feeds accBaseCurrencyId.
        balanceRow.setAccBaseCurrencyId(row.getLong("accbasecur"));
        balanceRow.setAmount(row.getBigDecimal("amount"));
        balanceRow.setExchangeRate(row.getBigDecimal("exchangerate"));
        // "amountbase" is the base-currency amount; "amount" above is in the line's currency.
        balanceRow.setAmountBase(row.getBigDecimal("amountbase"));
        balanceRow.setSrcBillId(row.getString("srcbillid"));
        balanceRow.setSrcBillEntryId(row.getString("srcbillentryid"));
        balanceRow.setDc(row.getString("dc"));
        // The column "accdc" feeds balanceDc, not dc; "dc" above is the bill's own flag.
        balanceRow.setBalanceDc(row.getString("accdc"));
        balanceRow.setBalance(row.getBigDecimal("balance"));
        // The column "balbase" feeds balanceBase.
        balanceRow.setBalanceBase(row.getBigDecimal("balbase"));
        balanceRow.setDataSrc(row.getString("datasrc"));
        balanceRow.setAccountOccAmt(row.getBigDecimal("accountoccamt"));
        balanceRow.setAccountOccAmtBase(row.getBigDecimal("accountoccamtbase"));
        // This ID comes from the balance row itself; the verify record's own ID is read separately
        // below.
        balanceRow.setBizRecordId(row.getLong("bizrecordid"));

        // The map gets one entry per dimConfig key. Only the keys are used; the configured field
        // types are ignored here.
        Map<String,Object> dimensionMap = new HashMap<>(16);
        for (Map.Entry<String,String> entrySet : dimConfig.entrySet()) {
            String dimName = entrySet.getKey();
            // Each key serves both as the dimension name and as the row column name. For example,
            // the config key "project" stores row.get("project") under "project".
            dimensionMap.put(dimName,row.get(dimName));
        }
        balanceRow.setDimension(dimensionMap);
        // When this is false, the four wf and verify fields stay null.
        if (needVerifyRecord) {
            // 如果需要关联核销记录流水实体，则将这些信息也给赋进去
            balanceRow.setWfDc(row.getString("wfdc"));
            balanceRow.setWfBizRecordId(row.getLong("entry.bizrecordid"));
            balanceRow.setAccVerifyAmt(row.getBigDecimal("entry.accverifyamt"));
            balanceRow.setAccVerifyAmtBase(row.getBigDecimal("entry.accverifyamtbase"));
        }
        return balanceRow;
    }
}
