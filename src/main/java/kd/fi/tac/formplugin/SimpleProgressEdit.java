/*
 * Shows a progress dialog that polls a map in the "tac" app cache under the key passed as custom
 * parameter "progressCacheKey". The bar starts after data binding, and each progress tick reads
 * the map. An error with a message stops the bar and shows that message. An error without a
 * message returns false to the parent, and progress 100 returns true; in both cases the dialog
 * closes. Any other progress value updates the bar and the tip label. The producing task must
 * write "error", "errorMsg", "progress" and "tips".
 */
package kd.fi.tac.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.tac.common.utils.CommonUtils;

public class SimpleProgressEdit extends AbstractFormPlugin implements ProgresssListener {
    public static final String PROGRESSBARAP = "progressbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
        bar.addProgressListener((ProgresssListener) this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
        // Starting the bar begins the onProgress ticks, which continue until stop is called.
        bar.start();
        this.setProgressTip(ResManager.loadKDString("已经开始处理...", "SimpleProgressEdit_0", "fi-tac"));
    }

    @Override
    public void onProgress(final ProgressEvent progressEvent) {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final String progresscacheKey = (String)formShowParameter.getCustomParams().get("progressCacheKey");
        // With no key or no cached map, the tick is skipped and polling goes on.
        if (progresscacheKey == null) {
            return;
        }
        final Map<String, Object> map = (Map<String, Object>) AppCache.get("tac").get(progresscacheKey, (Class)Map.class);
        if (CommonUtils.isEmpty(map)) {
            return;
        }
        // "error" must be the string "true"; a Boolean true does not match equals.
        if ("true".equals(map.get("error"))) {
            final String errorMsg = (String) map.get("errorMsg");
            if (!CommonUtils.isEmpty(errorMsg)) {
                final ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
                // The dialog stays open showing the message, and nothing is returned to the
                // parent.
                bar.stop();
                this.setProgressTip(errorMsg);
            } else {
                this.stop(false);
            }
        } else {
            // "progress" must be stored as an Integer; a missing value fails when it is unboxed.
            int progress = (int) map.get("progress");
            if (progress == 100) {
                this.stop(true);
            } else {
                // Only exactly 100 ends the dialog, so a value such as 130 is shown as 99 and
                // polling continues.
                if (progress > 100) {
                    progress = 99;
                }
                progressEvent.setProgress(progress);
                this.setProgressTip((String) map.get("tips"));
            }
        }
    }

    private void stop(final boolean success) {
        final ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
        bar.stop();
        // The parent receives a Boolean: true for completion, false for an error without a
        // message.
        this.getView().returnDataToParent(success);
        this.getView().close();
    }

    private void setProgressTip(final String tips) {
        final Label lblTip = (Label) this.getControl("lblprogress");
        lblTip.setText(tips);
    }
}
