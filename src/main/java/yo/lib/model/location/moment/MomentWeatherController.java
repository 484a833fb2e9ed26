/*
 * Computes the MomentWeather shown for one MomentModel's moment and keeps it current as its inputs
 * change. Listeners on the location, the moment, the weather manager, a debug weather and a shared
 * live timer all lead to invalidate(), which marks the result stale. The next apply() then runs
 * validate(), which refreshes the timer subscription and picks a source for the moment: the
 * current report, a forecast interval, a nowcasting interval or a blend. It then lays debug values
 * on top and applies the result. Most work is posted to the location's thread controller, while
 * timer and weather-manager subscriptions change on the main thread; after dispose(), posted tasks
 * return early.
 */
package yo.lib.model.location.moment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.log.Logger;

import app.data.entity.StringEntity;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.RsError;
import rs.lib.mp.thread.ThreadManager;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.util.Assertions;

import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.MomentWeather;
import yo.lib.model.weather.MomentWeatherOriginal;
import yo.lib.model.weather.UserWeather;
import yo.lib.model.weather.WeatherInterval;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.part.Precipitation;
import yo.lib.model.weather.part.SkyDescription;
import yo.lib.model.weather.part.Thunderstorm;
import yo.lib.model.weather.part.WeatherSky;

public final class MomentWeatherController {
	public static final String MAIN_ACTIVITY_MOMENT_MODEL_NAME = "main moment model";

	public static final Companion Companion = new Companion(null);
	/**
	 * Current reports younger than this (15 minutes) are used as they are; during live nowcasting
	 * only older ones may be replaced by a forecast interval.
	 */
	private static final long NOWCASTING_EXPIRATION_AGE_MS = 900000L;
	/**
	 * Length in minutes of the closing stretch of an interval during which visibility and clouds
	 * blend toward the next weather; for intervals shorter than this the blend is already under
	 * way at their start.
	 */
	private static final float TAIL_TRANSITION_TIME_MINUTES = 40.0F;
	/**
	 * Set once by dispose() and never cleared; posted tasks check it, so work queued before
	 * disposal does nothing.
	 */
	boolean isDisposed;
	final MomentModel momentModel;
	private boolean isEnabled;
	private MomentWeather weather;

	/**
	 * The nowcasting interval last reflected by a live tick, compared by equality so an unchanged
	 * interval is not reflected again; reset on dispose.
	 */
	WeatherInterval lastLiveNowcastingInterval;
	private MomentWeather _debugWeather;
	/**
	 * Copy of the provider-derived live weather taken before the user's report is laid over it;
	 * created lazily and only for the home location, so it stays null for other locations.
	 */
	private MomentWeather providerWeather;
	/**
	 * Local snapshot of the manager's user weather, written on the location's thread by
	 * postUserWeather and cleared by the live tick once expired.
	 */
	final UserWeather userWeather;

	/**
	 * -1 until set; in this class it is only stored, returned and used to trigger invalidation.
	 */
	private int limitedDaysCount;

	/**
	 * False after invalidate(); apply() recomputes only while it is false.
	 */
	private boolean isValid;

	private final EventListener<AnimationEvent> onDebugWeatherChange;
	private final EventListener<AnimationEvent> onWeatherManagerChange;
	private final EventListener<AnimationEvent> onLocationChange;
	private final EventListener<AnimationEvent> onMomentChange;
	private final EventListener<AnimationEvent> onLiveTick;

	public MomentWeatherController(MomentModel momentModel, MomentWeather weather) {
		this.limitedDaysCount = -1;
		// Debug weather edits may arrive on any thread, so the invalidation is posted to the
		// location's thread controller.
		this.onDebugWeatherChange = new EventListener<AnimationEvent>() {
			@Override
			public void onEvent(AnimationEvent animationEvent) {
				momentModel.location.getThreadController().post(new Function0() {
					@Override
					public Object invoke() {
						update();
						return Unit.INSTANCE;
					}

					public final void update() {
						MomentWeatherController.this.invalidate();
					}
				});
			}
		};
		// The manager's user weather changed; postUserWeather copies the new value and hands it
		// over.
		this.onWeatherManagerChange = new EventListener<AnimationEvent>() {
			@Override
			public void onEvent(AnimationEvent eventStub) {
				MomentWeatherController.this.postUserWeather();
			}
		};
		this.onLocationChange = new EventListener<AnimationEvent>() {
			@Override
			public void onEvent(AnimationEvent eventStub) {
				MomentWeatherController.this.invalidate();
			}
		};
		// Besides invalidating, flags the moment itself as changed in the model's delta.
		this.onMomentChange = new EventListener<AnimationEvent>() {
			@Override
			public void onEvent(AnimationEvent eventStub) {
				if (MomentWeatherController.this.isDisposed) {
					ErrorReporter.instance.report(new IllegalStateException("MomentWeatherController already disposed"));
					return;
				}
				MomentWeatherController.this.momentModel.requestDelta().moment = true;
				MomentWeatherController.this.invalidate();
			}
		};
		// Registered on the shared live timer only while the moment is live and the current
		// provider is foreca-nowcasting; each tick rechecks both on the location thread, since
		// they may have changed since registration.
		this.onLiveTick = new EventListener<AnimationEvent>() {
			@Override
			public void onEvent(AnimationEvent eventStub) {
				if (Intrinsics.areEqual(MomentWeatherController.MAIN_ACTIVITY_MOMENT_MODEL_NAME, momentModel.getName())) {
					Logger.log("MomentWeatherController.onLiveTick(), name=" + momentModel.getName());
				}
				momentModel.location.getThreadController().post(new Function0() {
					@Override
					public Object invoke() {
						update();
						return Unit.INSTANCE;
					}

					public final void update() {
						if (MomentWeatherController.this.isDisposed) {
							return;
						}
						String providerId = MomentWeatherController.this.momentModel.location.weather.current.getLastResponseProviderId();
						boolean isNowcasting = false;
						if (MomentWeatherController.this.momentModel.getMoment().isLive() && Intrinsics.areEqual("foreca-nowcasting", providerId)) {
							isNowcasting = true;
						}
						// Returning here also skips the user-weather checks below whenever
						// nowcasting mode is off.
						if (!isNowcasting) {
							return;
						}
						final WeatherInterval interval = MomentWeatherController.this.findLiveNowcastingInterval();
						// The interval is reflected again only when it differs from the one last
						// recorded in lastLiveNowcastingInterval; the change is then announced.
						if (!Intrinsics.areEqual(MomentWeatherController.this.lastLiveNowcastingInterval, interval) && interval != null) {
							MomentWeatherController.this.lastLiveNowcastingInterval = interval;
							MomentWeatherController.this.reflectLiveNowcasting(interval);
							MomentWeatherController.this.invalidate();
						}
						// An observed user report that has expired is dropped and the weather
						// recomputed at once with apply(), so the user's values disappear on this
						// tick.
						if (!TimeUtil.isMissing(MomentWeatherController.this.userWeather.gmtObserved) && MomentWeatherController.this.userWeather.isExpired()) {
							MomentWeatherController.this.userWeather.clear();
							MomentWeatherController.this.invalidate();
							MomentWeatherController.this.apply();
						}
						// For the home location, the user's sky is laid over the weather again on
						// every tick while the local report is still fresh.
						if (MomentWeatherController.this.momentModel.location.isHome() && !MomentWeatherController.this.userWeather.isExpired()) {
							MomentWeatherController.this.overrideLiveWeatherFromUser();
						}
					}
				});
			}
		};
		this.momentModel = momentModel;
		this.weather = weather;
		this.userWeather = new UserWeather();
	}

	/**
	 * Runs after updateWeather in validate, so any field the debug weather provides wins over
	 * provider and user data; fields it does not provide are left as computed.
	 */
	private final void debugOverrideWeather() {
		MomentWeather debugWeather = this._debugWeather;
		if (debugWeather == null) {
			return;
		}
		MomentWeather target = this.weather;
		if (debugWeather.have) {
			target.have = true;
		}
		if (debugWeather.temperature.isProvided()) {
			target.temperature.setNumber(debugWeather.temperature);
		}
		if (debugWeather.sky.clouds.getValue() != null) {
			target.sky.clouds.setString(debugWeather.sky.clouds);
		}
		if (debugWeather.sky.precipitation.isProvided()) {
			target.sky.precipitation.setContent(debugWeather.sky.precipitation);
			target.visibility.clear();
		}
		// A debug thunderstorm also rewrites the description, and an active one forces overcast
		// clouds even over debug clouds copied above.
		if (debugWeather.sky.thunderstorm.isProvided()) {
			target.sky.thunderstorm.setContent(debugWeather.sky.thunderstorm);
			target.sky.description.setValue("Thunderstorm");
			if (debugWeather.sky.thunderstorm.have()) {
				target.sky.clouds.setValue("overcast");
			}
		}
		// Gusts are copied together with speed whether or not the debug gusts are themselves
		// provided.
		if (debugWeather.wind.speed.isProvided()) {
			target.wind.speed.setNumber(debugWeather.wind.speed);
			target.wind.speed.calm = debugWeather.wind.speed.calm;
			target.wind.gustsSpeed.setNumber(debugWeather.wind.gustsSpeed);
		}
		if (debugWeather.wind.direction.isProvided()) {
			target.wind.direction.setNumber(debugWeather.wind.direction);
			target.wind.direction.variable = debugWeather.wind.direction.variable;
		}
		if (debugWeather.visibility.isProvided()) {
			target.visibility.set(debugWeather.visibility);
		}
		if (debugWeather.humidity.isProvided()) {
			target.humidity.setNumber(debugWeather.humidity);
		}
	}

	/**
	 * Records the state of the current report in originalWeather when the shown values come from a
	 * forecast interval instead, so that report's error, availability, expiry and update time
	 * remain visible.
	 */
	private final void fillOriginal(CurrentWeather currentWeather) {
		MomentWeatherOriginal original = this.weather.originalWeather;
		original.source = "current";
		original.error = currentWeather.weather.getError();
		original.have = currentWeather.have();
		original.expired = currentWeather.isExpired();
		original.updateTime = currentWeather.getUpdateTime();
	}

	/**
	 * Returns the forecast interval to show instead of an aging nowcasting report, or null to keep
	 * the report. The forecast must come from foreca and cover now. Example: a report 20 minutes
	 * old with a one-hour interval gives null; with a 30-minute interval it gives the interval; at
	 * 70 minutes old any covering interval is returned.
	 */
	final WeatherInterval findLiveNowcastingInterval() {
		LocationWeather weather = this.momentModel.location.weather;
		CurrentWeather current = weather.current;
		long now = TimeUtil.now();
		long updateAge = now - current.getUpdateTime();
		if (Intrinsics.areEqual(MAIN_ACTIVITY_MOMENT_MODEL_NAME, this.momentModel.getName())) {
			Logger.log("live-nowcasting, current.min=" + (updateAge / 60000L));
		}
		// A report time ahead of the clock counts as age zero, that is, fresh.
		if (updateAge < 0) {
			updateAge = 0;
		}
		if (updateAge < NOWCASTING_EXPIRATION_AGE_MS) {
			return null;
		}
		ForecastWeather forecast = weather.forecast;
		if (!Intrinsics.areEqual("foreca", forecast.getLastResponseProviderId())) {
			return null;
		}
		WeatherInterval interval = forecast.findForecastIntervalForGmt(now);
		if (interval != null) {
			long duration = interval.getEnd() - interval.getStart();
			if (updateAge >= 3600000L || duration <= 1800000L) {
				return interval;
			}
		}
		return null;
	}

	/**
	 * Fills this.weather with live weather first, so the live values are the starting point that
	 * interpolateWeather blends toward the interval's weather.
	 */
	private final void interpolateBetweenCurrentAndForecast(float fraction, WeatherInterval interval, long durationMinutes) {
		updateLiveWeather();
		MomentWeather weather = interval.getWeather();
		interpolateWeather(fraction, this.weather, weather, durationMinutes);
	}

	/**
	 * Interpolates the target weather toward the source weather by the given fraction.
	 */
	private final void interpolateWeather(float fraction, MomentWeather target, MomentWeather source, long durationMinutes) {
		// Numeric fields follow fraction over the whole interval.
		target.temperature.interpolate(source.temperature, fraction);
		target.wind.speed.interpolate(source.wind.speed, fraction);
		target.wind.gustsSpeed.interpolate(source.wind.gustsSpeed, fraction);
		target.wind.direction.interpolate(source.wind.direction, fraction);
		target.pressure.interpolate(source.pressure, fraction);
		target.humidity.interpolate(source.humidity, fraction);

		// Visibility and clouds only change within the last TAIL_TRANSITION_TIME_MINUTES of the interval.
		float minutes = (float) durationMinutes;
		// Truncates the elapsed time to whole minutes and maps the last 40 minutes onto 0..1.
		// Example: a 180-minute interval at fraction 0.8333 gives (150 - 140) / 40 = 0.25; at
		// fraction 0 the phase is negative and nothing below runs; a 30-minute interval at
		// fraction 0.4 gives (12 + 10) / 40 = 0.55.
		float tailPhase = (((long) (fraction * minutes)) - (minutes - TAIL_TRANSITION_TIME_MINUTES)) / TAIL_TRANSITION_TIME_MINUTES;
		if (tailPhase > 1) {
			tailPhase = 1.0F;
		}
		if (tailPhase >= 0) {
			target.visibility.interpolate(source.visibility, tailPhase);
			StringEntity clouds = target.sky.clouds;
			StringEntity nextClouds = source.sky.clouds;
			// A cloud change is expressed as a transition phase toward cloudsNext rather than by
			// replacing clouds; nothing is set when both values are equal or both null.
			if (!Assertions.equalsNullSafe(clouds.getValue(), nextClouds.getValue())) {
				target.sky.setCloudsTransitionPhase(tailPhase);
				target.sky.cloudsNext.setString(nextClouds);
			}
		}
	}

	/**
	 * Overrides sky values (clouds, description, thunderstorm, precipitation) with the user's reported weather.
	 */
	final void overrideLiveWeatherFromUser() {
		// Captured before any override so the precipitation step can compare the user's report
		// with the provider's.
		WeatherSky sky = this.weather.sky;
		boolean rain = sky.precipitation.isRain();
		// Reads the weather manager's user weather directly, not the local userWeather copy,
		// although callers check only the local copy's expiry.
		WeatherSky userSky = WeatherManager.Companion.getInstance().userWeather.weather.sky;
		StringEntity clouds = userSky.clouds;
		SkyDescription description = userSky.description;
		Thunderstorm thunderstorm = userSky.thunderstorm;
		if (clouds.isProvided()) {
			sky.clouds.setValue(clouds.getValue());
			// Resets any cloud blend set by interpolateWeather so the user's clouds show
			// unblended.
			sky.setCloudsTransitionPhase(0.0F);
			sky.clouds.source = "user";
		}
		if (description.isProvided()) {
			sky.description.setContent(description);
			sky.description.source = "user";
		}
		if (thunderstorm.isProvided()) {
			sky.thunderstorm.setContent(thunderstorm);
			sky.thunderstorm.source = "user";
		}
		Precipitation precipitation = userSky.precipitation;
		if (precipitation.isProvided()) {
			// When the user's report turns rain on or off relative to the provider, the
			// description is rewritten, replacing any user description copied above; newly
			// reported rain without an intensity gets regular intensity.
			if (precipitation.isRain() && !rain) {
				sky.description.setValue("Rain");
			} else if (!precipitation.isRain() && rain) {
				sky.description.setValue("Overcast");
			}
			sky.precipitation.setContent(precipitation);
			if (precipitation.isRain() && !rain && precipitation.intensity == null) {
				sky.precipitation.intensity = "regular";
			}
			sky.precipitation.source = "user";
		}
	}

	/**
	 * Copies the manager's user weather on the calling thread and hands the copy to the location
	 * thread, which then writes this.userWeather. An expired report is not posted, so the local
	 * copy stays as it was.
	 */
	private final void postUserWeather() {
		UserWeather userWeather = WeatherManager.Companion.getInstance().userWeather;
		if (userWeather.isExpired()) {
			return;
		}
		final UserWeather weather = new UserWeather();
		weather.setContent(userWeather);
		this.momentModel.location.getThreadController().post(new Function0() {
			@Override
			public Object invoke() {
				update();
				return Unit.INSTANCE;
			}

			public final void update() {
				if (MomentWeatherController.this.isDisposed) {
					return;
				}
				MomentWeatherController.this.userWeather.setContent(weather);
				MomentWeatherController.this.invalidate();
			}
		});
	}

	/**
	 * Shows the current report as it is, tagged with source current and with its own expiry,
	 * provider id and link.
	 */
	private final void reflectCurrent() {
		CurrentWeather current = this.momentModel.location.weather.current;
		this.weather.setContent(current.weather);
		this.weather.setExpired(current.isExpired());
		this.weather.setSource("current");
		this.weather.providerId = current.getLastResponseProviderId();
		this.weather.link = current.getWeatherLink();
	}

	/**
	 * Shows a forecast interval at time gmt: its weather and any forecast-wide error, marked not
	 * expired and tagged with the interval's request id, then blended toward the following
	 * interval by the share already elapsed. A missing update time is reported and replaced by the
	 * forecast's long-term update time; a missing request id is reported and used as null.
	 */
	private final void reflectForecast(long gmt, WeatherInterval interval) {
		ForecastWeather forecast = this.momentModel.location.weather.forecast;
		this.weather.setContent(interval.getWeather());
		RsError error = forecast.getError();
		if (error != null) {
			this.weather.setError(error);
		}
		this.weather.apply();
		this.weather.setExpired(false);
		long updateTime = interval.updateTime;
		if (TimeUtil.isMissing(updateTime)) {
			ErrorReporter.instance.report(new IllegalStateException("updateTime missing"));
			updateTime = forecast.getLongtermUpdateTime();
		}
		this.weather.updateTime.setLongValue(updateTime);
		if (interval.requestId == null) {
			ErrorReporter.instance.report(new IllegalStateException("requestId missing"));
		}
		this.weather.setSource(interval.requestId);
		this.weather.providerId = forecast.getLastResponseProviderId();
		this.weather.link = forecast.getWeatherLink();

		WeatherInterval next = interval.next;
		if (next != null) {
			long duration = interval.getEnd() - interval.getStart();
			// Example: a 60-minute interval that started 15 minutes before gmt gives fraction 0.25
			// and durationMinutes 60.
			float fraction = ((float) (gmt - interval.getStart())) / ((float) duration);
			MomentWeather nextWeather = next.getWeather();
			interpolateWeather(fraction, this.weather, nextWeather, (long) (((double) duration) / 60000.0d));
		}
	}

	/**
	 * Records the replaced current report, then shows the interval at the present time; used by
	 * both the live tick and the provider path.
	 */
	final void reflectLiveNowcasting(WeatherInterval weatherInterval) {
		CurrentWeather current = this.momentModel.location.weather.current;
		fillOriginal(current);
		long timeMillis = TimeUtil.now();
		reflectForecast(timeMillis, weatherInterval);
	}

	/**
	 * needsLiveTimer is computed on the calling thread; the subscription itself changes on the
	 * main thread, where the live timer must exist or an IllegalStateException is thrown.
	 */
	private final void updateLiveTimer() {
		final String lastResponseProviderId = this.momentModel.location.weather.current.getLastResponseProviderId();
		final boolean needsLiveTimer = this.momentModel.getMoment().isLive() && Intrinsics.areEqual("foreca-nowcasting", lastResponseProviderId);
		ThreadManager.getMainController().post(new Function0() {
			@Override
			public Object invoke() {
				update();
				return Unit.INSTANCE;
			}

			public final void update() {
				if (MomentWeatherController.this.isDisposed) {
					return;
				}
				Timer liveTimer = MomentWeatherController.this.momentModel.location.getLocationManager().getLiveTimer();
				if (liveTimer == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				// Membership changes only when it differs from what is needed, so repeated
				// validations never add the listener twice.
				if (needsLiveTimer == liveTimer.getOnTick().contains(MomentWeatherController.this.onLiveTick)) {
					return;
				}
				if (needsLiveTimer) {
					liveTimer.getOnTick().add(MomentWeatherController.this.onLiveTick);
				} else {
					liveTimer.getOnTick().remove(MomentWeatherController.this.onLiveTick);
				}
			}
		});
	}

	/**
	 * For the home location the provider result is copied into providerWeather before the user's
	 * report is laid over it, so getProviderWeather() returns values without the user's changes;
	 * other locations never get user overrides here.
	 */
	private final void updateLiveWeather() {
		updateLiveWeatherFromProviders();
		if (this.momentModel.location.isHome()) {
			MomentWeather momentWeather = this.providerWeather;
			if (momentWeather == null) {
				momentWeather = new MomentWeather();
				this.providerWeather = momentWeather;
			}
			momentWeather.setContent(this.weather);
			if (!this.userWeather.isExpired()) {
				overrideLiveWeatherFromUser();
			}
		}
	}

	/**
	 * Used when the current report has expired: shows the forecast interval covering now, keeping
	 * the report in originalWeather, or the expired report itself when no interval covers now.
	 */
	private final void updateLiveWeatherFromForecast() {
		long timeMillis = TimeUtil.now();
		LocationWeather weather = this.momentModel.location.weather;
		CurrentWeather current = weather.current;
		WeatherInterval interval = weather.forecast.findForecastIntervalForGmt(timeMillis);
		if (interval == null) {
			reflectCurrent();
		} else {
			fillOriginal(current);
			reflectForecast(timeMillis, interval);
		}
	}

	/**
	 * An expired report goes to the forecast; a fresh report from any provider other than
	 * foreca-nowcasting is shown as it is; a nowcasting report is shown unless
	 * findLiveNowcastingInterval finds it old enough to replace.
	 */
	private final void updateLiveWeatherFromProviders() {
		CurrentWeather current = this.momentModel.location.weather.current;
		if (current.isExpired()) {
			updateLiveWeatherFromForecast();
		} else if (!Intrinsics.areEqual("foreca-nowcasting", current.getLastResponseProviderId())) {
			reflectCurrent();
		} else {
			WeatherInterval interval = findLiveNowcastingInterval();
			if (interval != null) {
				reflectLiveNowcasting(interval);
			} else {
				reflectCurrent();
			}
		}
	}

	/**
	 * Updates weather from current (live or up to half an hour in the past), forecast (future)
	 * or an interpolation between current and forecast (less than half an hour ahead).
	 */
	private final void updateWeather() {
		// Cleared first so originalWeather holds data only when this pass replaced the current
		// report.
		this.weather.originalWeather.clear();
		if (this.momentModel.getMoment().isLive()) {
			updateLiveWeather();
			return;
		}
		LocationWeather weather = this.momentModel.location.weather;
		long momentMillis = this.momentModel.getMoment().getTime();
		long timeMillis = TimeUtil.now();
		WeatherInterval firstInterval = null;
		// Signed distance from now to the moment in hours; negative means the moment lies in the
		// past.
		float hours = (momentMillis - timeMillis) / 1000.0F / 60.0F / 60.0F;
		// Past moments within 30 minutes show the current report; older past moments show no
		// weather at all.
		if (hours <= 0) {
			if (Math.abs(hours) < 0.5F) {
				reflectCurrent();
				return;
			} else {
				this.weather.clear();
				return;
			}
		}
		ForecastWeather forecast = weather.forecast;
		WeatherInterval interval = forecast.findForecastIntervalForGmt(momentMillis);
		// Moments less than 30 minutes ahead blend live weather toward the covering interval over
		// a 30-minute range. Example: 12 minutes ahead gives fraction 720000 / 1800000 = 0.4 and
		// durationMinutes 30; without a covering interval the live weather is shown.
		if (Math.abs(hours) < 0.5f) {
			if (interval == null) {
				updateLiveWeather();
				return;
			}
			boolean isForeca = Intrinsics.areEqual("foreca", forecast.getLastResponseProviderId());
			long rangeStart = timeMillis;
			long rangeEnd = timeMillis + 1800000L;
			if (isForeca) {
				if (hours > 0.5) {
					reflectForecast(momentMillis, interval);
					return;
				}
				rangeEnd = timeMillis + 1800000L;
			} else if (hours < 0.0f) {
				updateLiveWeather();
				return;
			} else {
				// Other providers measure from rangeStart, which equals now.
				timeMillis = rangeStart;
			}
			long range = rangeEnd - timeMillis;
			interpolateBetweenCurrentAndForecast((float) (momentMillis - timeMillis) / range, interval, (long) (((double) range) / 60000.0d));
			return;
		}
		if (!forecast.getForecastIntervals().isEmpty()) {
			firstInterval = forecast.getForecastIntervals().get(0);
		}
		// A moment before the first forecast interval, with no interval covering it, falls back to
		// live weather; with no forecast, or past its covered range, nothing is shown.
		boolean beforeFirstInterval = interval == null && firstInterval != null && momentMillis < firstInterval.getStart();
		if (beforeFirstInterval) {
			updateLiveWeather();
		} else if (!forecast.have()) {
			this.weather.clear();
		} else if (interval == null) {
			this.weather.clear();
		} else {
			reflectForecast(momentMillis, interval);
		}
	}

	/**
	 * The timer follows the current mode first, then the weather is rebuilt from the sources, then
	 * debug values are laid on top before the final apply().
	 */
	private final void validate() {
		updateLiveTimer();
		updateWeather();
		debugOverrideWeather();
		this.weather.apply();
	}

	/**
	 * Does nothing until the next invalidate(); isValid is set only after validate returns, so a
	 * throwing validate leaves the controller invalid.
	 */
	public final void apply() {
		if (this.isValid) {
			return;
		}
		validate();
		this.isValid = true;
	}

	/**
	 * Disposes listeners etc.
	 */
	public final void dispose() {
		// Set first so tasks already posted by the listeners return without touching state.
		this.isDisposed = true;
		// Detaches the location, moment and weather-manager listeners; because isDisposed is
		// already set, a pending enable task cannot subscribe to the weather manager again.
		setEnabled(false);
		MomentWeather weather = this._debugWeather;
		if (weather != null) {
			weather.onChange.remove(this.onDebugWeatherChange);
			this._debugWeather = null;
		}
		// The timer listener is removed on the main thread, the same thread on which
		// updateLiveTimer changes it.
		ThreadManager.getMainController().post(new Function0() {
			@Override
			public Object invoke() {
				update();
				return Unit.INSTANCE;
			}

			public final void update() {
				Timer liveTimer = MomentWeatherController.this.momentModel.location.getLocationManager().getLiveTimer();
				if (liveTimer == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				if (liveTimer.getOnTick().contains(MomentWeatherController.this.onLiveTick)) {
					liveTimer.getOnTick().remove(MomentWeatherController.this.onLiveTick);
				}
			}
		});
		this.lastLiveNowcastingInterval = null;
	}

	/**
	 * Lazily creates a debug weather and subscribes to it, so edits to the returned object
	 * invalidate this controller through onDebugWeatherChange.
	 */
	public final MomentWeather getDebugWeather() {
		MomentWeather momentWeather = this._debugWeather;
		if (momentWeather != null) {
			return momentWeather;
		}
		MomentWeather created = new MomentWeather();
		created.onChange.add(this.onDebugWeatherChange);
		this._debugWeather = created;
		return created;
	}

	public final int getLimitedDaysCount() {
		return this.limitedDaysCount;
	}

	public final MomentWeather getProviderWeather() {
		return this.providerWeather;
	}

	/**
	 * Marks the weather as invalid, so it is recomputed on the next apply().
	 */
	public final void invalidate() {
		// Calls after dispose() are reported instead of marking anything, so a late listener
		// cannot request a recompute.
		if (this.isDisposed) {
			ErrorReporter.instance.report(new IllegalStateException("MomentWeatherController already disposed"));
			return;
		}
		// The location's controller keeps its posted work on cancelPending (it carries records
		// and user weather); the next apply recomputes everything anyway.
		this.momentModel.location.getThreadController().cancelPending();
		this.isValid = false;
		this.momentModel.requestDelta().weather = true;
	}

	/**
	 * Enabled weather controller is associated with the model listeners in order to receive model notification events
	 */
	public final boolean isEnabled() {
		return this.isEnabled;
	}

	/**
	 * Moves the change listener from the previous debug weather to the new one; a null argument
	 * throws NullPointerException after the old listener is detached and the field is set to null.
	 */
	public final void setDebugWeather(MomentWeather weather) {
		if (this._debugWeather != null) {
			this._debugWeather.onChange.remove(this.onDebugWeatherChange);
		}
		this._debugWeather = weather;
		weather.onChange.add(this.onDebugWeatherChange);
		invalidate();
	}

	/**
	 * Enabled weather controller is associated with the model listeners in order to receive model notification events
	 */
	public final void setEnabled(final boolean enabled) {
		// Repeated calls with the same value do nothing, so listeners are never added twice.
		if (this.isEnabled == enabled) {
			return;
		}
		this.isEnabled = enabled;
		// The weather-manager subscription changes on the main thread; removal runs even after
		// dispose, while adding is skipped once disposed.
		ThreadManager.getMainController().post(new Function0() {
			@Override
			public Object invoke() {
				update();
				return Unit.INSTANCE;
			}

			public final void update() {
				if (!enabled) {
					WeatherManager.Companion.getInstance().onChange.remove(MomentWeatherController.this.onWeatherManagerChange);
					return;
				}
				if (MomentWeatherController.this.isDisposed) {
					return;
				}
				WeatherManager.Companion.getInstance().onChange.add(MomentWeatherController.this.onWeatherManagerChange);
				// Picks up a user report that already exists when enabling, without waiting for a
				// change event.
				MomentWeatherController.this.postUserWeather();
			}
		});
		if (!enabled) {
			this.momentModel.location.onChange.remove(this.onLocationChange);
			this.momentModel.getMoment().onChange.remove(this.onMomentChange);
			return;
		}
		// Location and moment subscriptions change at once on the calling thread, and enabling
		// invalidates so the first apply() computes from scratch.
		this.momentModel.location.onChange.add(this.onLocationChange);
		this.momentModel.getMoment().onChange.add(this.onMomentChange);
		invalidate();
	}

	/**
	 * A changed value triggers invalidation on the location's thread; an equal value is ignored.
	 */
	public final void setLimitedDaysCount(int limitedDaysCount) {
		if (this.limitedDaysCount == limitedDaysCount) {
			return;
		}
		this.limitedDaysCount = limitedDaysCount;
		this.momentModel.location.getThreadController().post(new Function0() {
			@Override
			public Object invoke() {
				update();
				return Unit.INSTANCE;
			}

			public final void update() {
				MomentWeatherController.this.invalidate();
			}
		});
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}
	}
}
