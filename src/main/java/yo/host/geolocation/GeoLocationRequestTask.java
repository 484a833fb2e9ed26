/*
 * Task that waits for one geolocation result from a GeoLocationMonitor or takes the monitor's last
 * info from cache. On start it clears the host location cache and, if delayed, waits five seconds.
 * It then either finishes from cache or arms a one-shot timeout timer and registers with the
 * monitor, which answers through onLocationReceived(). doFinish() tears down the timer and the
 * registration.
 */
package yo.host.geolocation;

import android.location.Location;
import android.os.Handler;

import app.log.Logger;
import yo.host.YoHost;

import rs.lib.mp.RsError;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.EventListener;

import yo.lib.model.location.LocationInfo;

public class GeoLocationRequestTask extends Task {
    private GeoLocationMonitor monitor;
    private Timer timer;
    private boolean delayed;
    /**
     * Example: with 5000, no answer within five seconds finishes the task with a timeout error.
     */
    public long timeoutMillis = 5000;
    private EventListener timeoutListener = (event) -> {
            if (GeoLocationMonitor.debug) Logger.debug("GeoLocationMonitor.onTimeOut()");
            errorFinish(new RsError("Error", "timeout"));
    };
    public LocationInfo info;
    public boolean useCache = false;
    private boolean fromCache;

    public GeoLocationRequestTask(GeoLocationMonitor monitor) {
        this.monitor = monitor;
        this.setName("GeoLocationRequestTask()");
    }

    private void startRequest() {
        // With useCache set and a last info available, the task finishes at once from that info.
        if (this.useCache && this.monitor.getLastLocationInfo() != null) {
            this.info = this.monitor.getLastLocationInfo();
            this.fromCache = true;
            this.done();
            return;
        }
        Timer t = new Timer(this.timeoutMillis, 1);
        this.timer = t;
        t.getOnTick().addListener(this.timeoutListener);
        t.start();
        this.monitor.addRequest(this);
    }

    /**
     * An error takes priority; otherwise info is stored before done() so it is set when the task
     * finishes.
     */
    public void onLocationReceived(Location bestLocation, LocationInfo info, RsError error) {
        if (error != null) {
            this.errorFinish(error);
            return;
        }

        this.info = info;
        done();
    }

    @Override
    protected void doFinish(TaskEvent state) {
        super.doFinish(state);
        // a cached result started no timer and was never added to the monitor
        if (this.fromCache) return;

        Timer t = this.timer;
        if (t != null) {
            t.getOnTick().removeListener(this.timeoutListener);
            t.stop();
            this.timer = null;
        }

        this.monitor.removeRequest(this);
    }

    @Override
    protected void doStart() {
        YoHost.getInstance().getLocationCache().clear();

        if (GeoLocationMonitor.debug) Logger.debug("LocationRequestTask.doStart()");
        if (this.delayed) {
            // Handler() binds to the calling thread's looper, so the delayed start runs on the
            // thread that started the task.
            new Handler().postDelayed(() -> {
                    startRequest();
            }, 5000L);
            return;
        }

        this.startRequest();
    }
}
