// Stand-in for the host platform (kd.bos API): a progress bar: while started, each tick asks the listeners for the percent to show.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** the host's part: one poll of the client while the bar runs; returns the percent shown */
    public int tick() {
        if (!running) {
            return progress;
        }
        ProgressEvent evt = new ProgressEvent(this, progress);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(evt);
        }
        progress = evt.getProgress();
        return progress;
    }
}
