/* Stand-in for the host platform: a progress bar; while started, the client ticks it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
        shown("started");
    }

    public void stop() {
        running = false;
        shown("stopped");
    }

    public boolean isRunning() {
        return running;
    }

    /** One tick of the client while the bar runs; returns the progress the listeners set. */
    public int tick() {
        request();
        ProgressEvent e = new ProgressEvent();
        fire(listeners, l -> l.onProgress(e));
        return e.getProgress();
    }

    @Override
    public void clearListeners() {
        listeners.clear();
    }
}
