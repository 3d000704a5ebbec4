/*
 * Carries the inputs of one reconciliation run: the application number, the organization, book and
 * period ids, and two switches for initialization and for using the original result. It is a plain
 * serializable bean with no logic, so any rules on these values belong to its callers.
 */
package kd.fi.tac.common.pojo;

import java.io.Serializable;

/**
 *对账参数
 */
public class ReconciliationParam implements Serializable {
    private static final long serialVersionUID = -5524243757813874823L;
    /**
     * 是否初始化
     */
    private boolean init;
    /**
     * 应用编号
     */
    private String appNumber;
    /**
     * 组织id
     */
    private Long orgId;
    /**
     * 账簿id
     */
    private Long bizBookId;
    /**
     * 期间id
     */
    private Long periodId;
    /**
     * 是否原始对账结果
     */
    private boolean oriResult;


    /**
     * Unset boolean fields read as false, so a parameter that is never configured means no
     * initialization and no original result.
     */
    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    /**
     * The id fields are boxed Longs and stay null until set, so a caller that unboxes them needs
     * them set first.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(Long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public boolean isOriResult() {
        return this.oriResult;
    }

    public void setOriResult(boolean oriResult){
        this.oriResult=oriResult;
    }

}
