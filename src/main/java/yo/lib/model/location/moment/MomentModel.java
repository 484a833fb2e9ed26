package yo.lib.model.location.moment;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.MomentWeather;

/**
 * A location at a moment (live by default, in the place's time zone): the weather of that moment and
 * the sun and moon then.
 * Changes collect in a delta that apply() dispatches on onChange, after the weather and the astro
 * state are brought up to date.
 */
public class MomentModel {
    public final Location location;
    public final Moment moment = new Moment();
    public final MomentWeather weather = new MomentWeather();
    public final MomentWeatherController weatherController;
    public final MomentAstro astro;
    public final EventDispatcher<AnimationEvent> onChange = new EventDispatcher<>();
    private final String name;
    private Delta delta;

    public MomentModel(Location location, String name) {
        this.location = location;
        this.name = name;
        // the moment keeps the time zone of the location's place
        location.onChange.add(e -> {
            LocationInfo info = location.getInfo();
            if (info != null && info.timeZone != null) moment.setTimeZone(info.timeZone);
        });
        // Built after the moment and weather fields, since both controllers are given this model.
        weatherController = new MomentWeatherController(this, weather);
        astro = new MomentAstro(this);
    }

    public Moment getMoment() {
        return moment;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same delta until apply() dispatches it, so changes made before one apply() merge
     * into one event.
     */
    public Delta requestDelta() {
        if (delta == null) delta = new Delta();
        return delta;
    }

    public void apply() {
        // Weather and astro are brought up to date before listeners hear of the change.
        weatherController.apply();
        astro.apply();
        Delta delta = this.delta;
        // Without a requested delta, nothing is dispatched.
        if (delta == null) return;
        // Cleared before dispatching, so a delta requested by a listener waits for the next
        // apply().
        this.delta = null;
        onChange.dispatch(new AnimationEvent(AnimationEvent.CHANGE, delta));
    }

    /** Which parts of the model changed. */
    public static class Delta {
        public boolean moment;
        public boolean weather;
        public boolean astro;
    }
}
