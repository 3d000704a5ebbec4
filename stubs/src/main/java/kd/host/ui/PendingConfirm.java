// Stand-in for the host platform: a confirmation a view showed that waits for the user's answer.
package kd.host.ui;

import kd.bos.form.ConfirmCallBackListener;

public class PendingConfirm {
    public final String message;
    public final ConfirmCallBackListener listener;
    public final String customValue;

    public PendingConfirm(String message, ConfirmCallBackListener listener, String customValue) {
        this.message = message;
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
