// Stand-in for the host platform: a confirmation a view showed that waits for the user's answer.
package kd.host.ui;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;

public class PendingConfirm {
    public final String title;
    public final String message;
    public final MessageBoxOptions options;
    public final ConfirmCallBackListener listener;
    public final String customValue;

    public PendingConfirm(String title, String message, MessageBoxOptions options, ConfirmCallBackListener listener,
            String customValue) {
        this.title = title;
        this.message = message;
        this.options = options;
        this.listener = listener;
        this.customValue = customValue;
    }

    public String getCallBackId() {
        return listener == null ? null : listener.getCallBackId();
    }

    @Override
    public String toString() {
        return "confirm[" + getCallBackId() + "]: " + message;
    }
}
