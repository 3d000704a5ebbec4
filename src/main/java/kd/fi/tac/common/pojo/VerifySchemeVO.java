/*
 * Holds the settings of one write-off run: the organization and book type records, the relation
 * and generation mode, the user, date and log entry id, the difference switch with its
 * base-currency sum, and the field-mapping rules. It is a serializable bean with plain getters and
 * setters and no checks, so every value is taken exactly as handed in.
 */
package kd.fi.tac.common.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.tuple.MutablePair;

public  class VerifySchemeVO implements Serializable {


    private static final long serialVersionUID = -5583007758166240491L;
    /**
     * 核销组织
     */
    private DynamicObject org;
    /**
     * Kept, like the organization, as a whole platform record rather than an id.
     */
    private DynamicObject bookType;
    /**
     * 核销关系
     */
    private String verifyRelation;

    /**
     * 核销方式
     */
    private String genMode;

    /**
     * Primitive long, so it reads 0 until set, and so does the log entry id.
     */
    private long userId;

    /**
     * 核销日期
     */
    private Date verifyDate;

    /**
     * 核销日志ID
     */
    private long verifyLogEntryId;
    /**
     * 是否差额核销
     */
    private boolean diffcurrency = false;

    /**
     * 本位币差额
     */
    private BigDecimal mainCurAmtBaseSum;

    /**
     * 核销规则映射列表，左边表示单据字段，右边表示子单据字段
     */
    private List<MutablePair<String, String>> matchFields;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getBookType() {
        return bookType;
    }

    public void setBookType(DynamicObject bookType) {
        this.bookType = bookType;
    }

    public String getVerifyRelation() {
        return verifyRelation;
    }

    public void setVerifyRelation(String verifyRelation) {
        this.verifyRelation = verifyRelation;
    }

    public String getGenMode() {
        return genMode;
    }

    public void setGenMode(String genMode) {
        this.genMode = genMode;
    }

    public List<MutablePair<String, String>> getMatchFields() {
        return matchFields;
    }

    /**
     * Stores the caller's list itself and the getter returns that same list, so a change made on
     * either side is seen by both.
     */
    public void setMatchFields(List<MutablePair<String, String>> matchFields) {
        this.matchFields = matchFields;
    }


    public Date getVerifyDate() {
        return verifyDate;
    }

    public void setVerifyDate(Date verifyDate) {
        this.verifyDate = verifyDate;
    }

    public long getVerifyLogEntryId() {
        return verifyLogEntryId;
    }

    public void setVerifyLogEntryId(long verifyLogEntryId) {
        this.verifyLogEntryId = verifyLogEntryId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
    public boolean isDiffcurrency(){
        return diffcurrency;
    }
    public void setDiffcurrency(boolean differencecurrency) {
        this.diffcurrency = differencecurrency;
    }

    public BigDecimal getMainCurAmtBaseSum() {
        return mainCurAmtBaseSum;
    }

    public void setMainCurAmtBaseSum(BigDecimal mainCurAmtBaseSum) {
        this.mainCurAmtBaseSum = mainCurAmtBaseSum;
    }
}
