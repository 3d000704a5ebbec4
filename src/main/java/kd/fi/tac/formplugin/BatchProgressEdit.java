/*
 * Polls a running batch job through a progress bar and fills in a list of its execution logs. The
 * job is found by the "progresscacheKey" custom parameter, and ProgressHelper resolves that key
 * into a ProgressParam. Each progress callback adjusts and reports the percentage, and shows any
 * error message. Every time progress passes the next 10-point threshold, the callback points the
 * log list at records carrying the same key. The threshold lives in the page cache between
 * callbacks, and the bar stops at 100 percent.
 */
package kd.fi.tac.formplugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.tac.common.helper.ProgressHelper;
import kd.fi.tac.common.pojo.ProgressParam;

/**
 * 批量执行进度查看插件
 *
 */
public class BatchProgressEdit extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Step, in percentage points, between log list refreshes; it is also the first threshold.
     */
    private static final int REFRESHLOGLIST_PERCENT = 10;

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
        BillList billlistap = this.getControl("billlistap");
        billlistap.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String fieldName = evt.getFieldName();
                // Only the "maintasklogid" column is a link, and it opens that log record
                // read-only in a new main tab.
                if ("maintasklogid".equals(fieldName)) {
                    BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) evt;
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("tac_batchexeclog");
                    showParameter.setPkId(event.getCurrentRow().getPrimaryKeyValue());
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showParameter);
                }
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        this.getView().setVisible(false, "errormessage");
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.start();
        BillList billlistap = this.getControl("billlistap");
        // A filter that matches nothing keeps the log list empty until the first refresh sets the
        // real filter.
        FilterParameter filterParameter = new FilterParameter(QFilter.of("1!=1"), "");
        billlistap.setQueryFilterParameter(filterParameter);
        this.getView().updateView(billlistap.getKey());

        // The threshold is kept in the page cache so the next progress callback can read it.
        this.getPageCache().put("REFRESHLOGLIST_PERCENT", String.valueOf(REFRESHLOGLIST_PERCENT));
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object progresscacheKey = formShowParameter.getCustomParams().get("progresscacheKey");
        // Without the key or its progress data, the callback returns early and leaves the bar
        // unchanged.
        if (progresscacheKey == null) {
            return;
        }

        ProgressParam progressParam = ProgressHelper.getProgressParam(progresscacheKey.toString());
        if (progressParam == null) {
            return;
        }
        this.setProgress(evt, progressParam);
        String errorMessage = progressParam.getErrorMessage();
        if (StringUtils.isNotEmpty(errorMessage)) {
            this.getView().setVisible(true, "errormessage");
            this.getModel().setValue("errormessage", errorMessage);
        }

        String refreshPercentStr = this.getPageCache().get("REFRESHLOGLIST_PERCENT");
        int refreshPercent = Integer.parseInt(refreshPercentStr);
        // Checked against the percent as adjusted by setProgress, which writes it back into
        // progressParam.
        if (progressParam.getPercent() >= refreshPercent) {
            this.refreshLogList(refreshPercent);
        }
        if (progressParam.getPercent() == 100) {
            ProgressBar bar = this.getView().getControl("progressbarap");
            bar.stop();
        }
    }

    /**
     * With more than one main task, the reported percent never falls below the share of finished
     * main tasks. Integer division is used, e.g. 1 of 3 finished gives 33, so a reported 20
     * becomes 33 and 50 stays 50. When all main tasks are finished, the percent is 100. With one
     * task, the reported value passes through unchanged.
     */
    private void setProgress(ProgressEvent evt, ProgressParam progressParam) {
        int percent = progressParam.getPercent();
        int totalMainTaskCount = progressParam.getTotalMainTaskCount();
        if (totalMainTaskCount > 1){
            int finishedMainTaskCount = progressParam.getFinishedMainTaskCount();
            if (finishedMainTaskCount == totalMainTaskCount) {
                percent = 100;
            } else {
                percent = (percent >= (finishedMainTaskCount * 100 / totalMainTaskCount)) ? percent : (finishedMainTaskCount * 100 / totalMainTaskCount);
            }
            progressParam.setPercent(percent);
        }
        evt.setProgress(percent);
    }

    private void refreshLogList(int refreshPercent) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object progresscacheKey = formShowParameter.getCustomParams().get("progresscacheKey");
        if (progresscacheKey == null) {
            return;
        }

        // The threshold moves up one step from the old threshold, not from the current percent. A
        // jump from 5 to 45 therefore refreshes once per callback while the threshold climbs 20,
        // 30, 40, 50.
        this.getPageCache().put("REFRESHLOGLIST_PERCENT", String.valueOf(refreshPercent + REFRESHLOGLIST_PERCENT));
        BillList billlistap = this.getControl("billlistap");
        QFilter qFilter = new QFilter("progresscachekey", "=", progresscacheKey);
        FilterParameter filterParameter = new FilterParameter(qFilter, "");
        billlistap.setQueryFilterParameter(filterParameter);
        this.getView().updateView(billlistap.getKey());
    }
}
