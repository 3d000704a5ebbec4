/*
 * Serializable progress snapshot with a percent, an error message, and counts of sub-tasks that
 * are total, dispatched, executing and finished. Nothing here derives percent from the counts or
 * checks the counts against each other. Each setter stores what the caller passes.
 */
package kd.fi.tac.common.pojo;

import java.io.Serializable;

public class ProgressParam implements Serializable {

    /**
     * 当前进度百分比
     */
    private int percent;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 子任务数量
     */
    private int totalMainTaskCount;

    /**
     * 已调度的子任务数量
     */
    private int dispatchedMainTaskCount;

    /**
     * 正在执行子任务数量
     */
    private int executingMainTaskCount;

    /**
     * 已完成的子任务数量
     */
    private int finishedMainTaskCount;

    /**
     * Null until a caller sets it.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Stored as given, with no range check against 0 to 100.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * All counts start at 0 until set.
     */
    public int getTotalMainTaskCount() {
        return totalMainTaskCount;
    }

    public void setTotalMainTaskCount(int totalMainTaskCount) {
        this.totalMainTaskCount = totalMainTaskCount;
    }

    public int getDispatchedMainTaskCount() {
        return dispatchedMainTaskCount;
    }

    public void setDispatchedMainTaskCount(int dispatchedMainTaskCount) {
        this.dispatchedMainTaskCount = dispatchedMainTaskCount;
    }

    public int getExecutingMainTaskCount() {
        return executingMainTaskCount;
    }

    public void setExecutingMainTaskCount(int executingMainTaskCount) {
        this.executingMainTaskCount = executingMainTaskCount;
    }

    public int getFinishedMainTaskCount() {
        return finishedMainTaskCount;
    }

    /**
     * Nothing enforces that finished stays at or below dispatched, or that dispatched stays at or
     * below the total.
     */
    public void setFinishedMainTaskCount(int finishedMainTaskCount) {
        this.finishedMainTaskCount = finishedMainTaskCount;
    }
}
