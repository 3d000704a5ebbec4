/*
 * Pairs a result object of any type with a log that grows line by line. appendBizLog creates the
 * builder on first use and ends each entry with a newline, so appending "a" then "b" gives
 * "a\nb\n". setBizLog swaps in the caller's builder, and later appends write into that one.
 */
package kd.fi.tac.common.pojo;

import java.io.Serializable;

public class BatchResult implements Serializable {

    /**
     * 返回数据
     */
    private Object data;
    /**
     * 返回数据日志信息
     */
    private StringBuilder bizLog;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void appendBizLog(String log) {
        if (bizLog == null) {
            bizLog = new StringBuilder();
        }
        bizLog.append(log).append('\n');
    }

    /**
     * 注意：在试图get结果时，不会返回null，因此即使为空，也会返回一个空字符串
     * @return 返回日志字符串
     */
    public String getBizLog() {
        if (bizLog == null) {
            return "";
        }
        return bizLog.toString();
    }

    public void setBizLog(StringBuilder bizLog) {
        this.bizLog = bizLog;
    }
}
