/*
 * Computes the sun and moon state for the host MomentModel's location and moment. While enabled,
 * it listens to location and moment changes. Each change marks it invalid and flags astro in the
 * host's delta, and apply recomputes lazily through a SunMoonStateComputer. When live tracking is
 * also on, a one-minute timer invalidates it, applies the host and asks AppUpdater to update.
 * validate restarts that timer only while the moment is live.
 */
package yo.lib.model.location.moment;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.app.AppUpdater;
import rs.lib.mp.astro.SunMoonState;
import rs.lib.mp.astro.SunMoonStateComputer;
import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.text.TextUtil;
import rs.lib.mp.time.Timer;

import yo.lib.model.location.LocationInfo;

public final class MomentAstro {
    /**
     * 60000 ms, one minute between live recomputations.
     */
    private static final long PLANETS_UPDATE_DELAY = 60000L;
    public static final Companion Companion = new Companion(null);

    private final MomentModel myHost;
    public SunMoonState sunMoonState;
    private boolean isEnabled;
    private boolean isLiveTracking;
    private boolean isValid;
    private Timer liveTimer;

    public final SunMoonState getSunMoonState() {
        return this.sunMoonState;
    }

    public final void setSunMoonState(SunMoonState sunMoonState) {
        this.sunMoonState = sunMoonState;
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    /**
     * Enabling takes the computer's state, invalidates, and subscribes to location and moment
     * changes. Disabling unsubscribes from both. validateLiveTimer runs first in both cases, so
     * the timer follows the new enabled value.
     */
    public final void setEnabled(boolean value) {
        if(this.isEnabled != value) {
            this.isEnabled = value;
            this.validateLiveTimer();
            if(value) {
                SunMoonStateComputer computer = this.getSunMoonStateComputer();
                this.sunMoonState = computer.state;
                this.invalidate();
                this.myHost.location.onChange.add(this.onLocationChange);
                this.myHost.getMoment().onChange.add(this.onMomentChange);
            } else {
                this.myHost.location.onChange.remove(this.onLocationChange);
                this.myHost.getMoment().onChange.removeListener(this.onMomentChange);
            }
        }
    }

    private final SunMoonStateComputer getSunMoonStateComputer() {
        return (SunMoonStateComputer)this.sunMoonStateComputerDelegate.getValue();
    }

    /**
     * The computer is created on the first getSunMoonStateComputer call.
     */
    private final Lazy sunMoonStateComputerDelegate = LazyKt.lazy(() -> new SunMoonStateComputer());
    /**
     * NaN means no override. Any other value replaces the sun elevation on each validate that
     * finds location info.
     */
    private float debugSunElevation;
    private final EventListener<AnimationEvent> onLocationChange;
    private final EventListener<AnimationEvent> onMomentChange;


    private final EventListener<AnimationEvent> onLiveTick;

    public MomentAstro(MomentModel myHost) {
        this.myHost = myHost;
        this.debugSunElevation = Float.NaN;
        this.onLocationChange = new EventListener<AnimationEvent>() {
            public void onEvent(AnimationEvent event) {
                MomentAstro.this.invalidate();
            }
        };
        this.onMomentChange = new EventListener<AnimationEvent>() {
            public void onEvent(AnimationEvent event) {
                MomentAstro.this.invalidate();
            }
        };
        this.onLiveTick = new EventListener<AnimationEvent>() {
            public void onEvent(AnimationEvent event) {
                MomentAstro.this.invalidate();
                MomentAstro.this.myHost.apply();
                AppUpdater.getInstance().update();
            }
        };
    }

    /**
     * isValid becomes true even when validate finds no location info. Nothing is recomputed after
     * that until the next invalidate.
     */
    public final void apply() {
        if(!this.isValid) {
            this.validate();
            this.isValid = true;
        }

    }

    private final void validate() {
        LocationInfo info = this.myHost.location.getInfo();
        if(info != null) {
            long time = this.myHost.getMoment().getTime();
            this.getSunMoonStateComputer().setTime(time);
            this.getSunMoonStateComputer().setEarthPosition(info.getEarthPosition());
            // Applied after the computer is updated, so the override wins over the computed
            // elevation.
            if(!Float.isNaN(this.debugSunElevation)) {
                SunMoonState state = this.sunMoonState;
                state.sunPosition.elevation = this.debugSunElevation;
            }

            Timer timer = this.liveTimer;
            if(timer != null) {
                timer.stop();
                // The timer is stopped and then restarted only for a live moment. Each validate
                // therefore restarts the one-minute countdown, and a non-live moment leaves the
                // timer stopped.
                if(!this.myHost.getMoment().isLive()) {
                    return;
                }

                timer.start();
            }

        }
    }

    // The live timer exists only while the astro model is enabled and live tracking is on
    private final void validateLiveTimer() {
        boolean hasTimer;
        if (this.liveTimer!= null) {
           hasTimer = true;
        } else {
            hasTimer = false;
        }
        boolean needsTimer = false;
        if (this.isEnabled && this.isLiveTracking) {
            needsTimer =true;
        }
        if(hasTimer == needsTimer) {
            return;
        }

        if(needsTimer == false) {
            Timer timer = this.liveTimer;
            if(timer == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }

            // The tick listener is detached before the timer is stopped and dropped.
            timer.getOnTick().remove(this.onLiveTick);
            timer.stop();
            this.liveTimer = null;
        } else {
            // The new timer is not started here. The next validate starts it if the moment is
            // live.
            Timer timer = new Timer(PLANETS_UPDATE_DELAY);

            timer.getOnTick().add(this.onLiveTick);
            this.liveTimer = timer;
        }

    }

    public final void setLiveTracking(boolean value) {
        if(this.isLiveTracking != value) {
            this.isLiveTracking = value;
            this.validateLiveTimer();
        }

    }

    /**
     * Calls apply first so the state is current. An elevation below zero, including a debug
     * override, counts as night.
     */
    public final boolean isNight() {
        this.apply();
        SunMoonState state = this.sunMoonState;
        return state.sunPosition.elevation < 0;
    }

    /**
     * Only marks the state stale and flags astro in the host delta. The recomputation waits for
     * apply.
     */
    public final void invalidate() {
        this.isValid = false;
        this.myHost.requestDelta().astro = true;
    }

    /**
     * setEnabled(false) removes both listeners and, through validateLiveTimer, drops the live
     * timer.
     */
    public final void dispose() {
        this.setEnabled(false);
    }

    public String toString() {
        // Prints "null" until setEnabled(true) first assigns the state.
        return this.sunMoonState == null?"null":("sun \n" + TextUtil.INSTANCE.format(this.sunMoonState.sunPosition.toString()) + "\nmoon \n" + TextUtil.INSTANCE.format(this.sunMoonState.moonPosition + "\nphase " + this.sunMoonState.moonPhase + "\ngrows " + this.sunMoonState.moonGrows));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
