/*
 * A point in time stored as GMT milliseconds plus a time zone in hours, either live (read from the
 * clock through TimeUtil on each call) or fixed (the stored gmt). Setters change the state and
 * clear changeNotified. notifyChanged then dispatches once until the flag is cleared again.
 * assign, setLive, setLocalRealHour and setLocalTimeMs dispatch themselves, whereas setGmt,
 * setGmtFromLocal, setLocalDay, setLocalLock and resetZoneOffset leave the dispatch to the caller.
 * Values of gmt below 31536000000, or equal to 0, are reported through ErrorReporter.
 */
package rs.lib.time;

import app.log.Logger;
import rs.lib.mp.event.Signal;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.time.TimeUtil;
import rs.lib.util.Assertions;

public class Moment {
	private long gmt;
	private long localTime;
	public Signal changeNotifier;
	/**
	 * True once the last change has been dispatched; cleared when a new change is made.
	 */
	private boolean changeNotified;
	private boolean isLive = true;
	private float timeZone;
	/**
	 * Long.MIN_VALUE means no expiry has been set yet.
	 */
	private long cacheExpiry = Long.MIN_VALUE;
	/**
	 * A value of 0 means the offset has not been computed; getZoneOffset treats it as empty.
	 */
	private long zoneOffset;
	/**
	 * Set to "day" by setLocalDay, cleared by setters that fix an explicit time, and copied by
	 * assign.
	 */
	private String dayPart = null;
	/**
	 * When set on a fixed Moment, setTimeZone shifts gmt so the local wall time stays the same.
	 */
	private boolean localLock = false;

	public Moment () {
		this(0);
	}

	public Moment (long gmt) {
		this.gmt = 0;
		this.localTime = 0;
		this.timeZone = 0;
		this.changeNotified = true;
		this.zoneOffset = 0;
		this.gmt = gmt;
		// Both fields refer to one Signal, so listeners added through either receive the same
		// dispatches.
		changeNotifier = onChange = new Signal<>();
	}

	private void rearmNotify () {
		changeNotified = false;
	}

	/**
	 * Returns whether it dispatched. After setGmt(x), the first call returns true and a second
	 * returns false, until another change clears the flag.
	 */
	public boolean notifyChanged () {
		if (changeNotified) return false;
		changeNotified = true;
		changeNotifier.dispatch(null);
		return true;
	}

	public void assign (Moment moment) {
		if (moment == null) {
			Logger.log("Moment.assign(), moment missing");
			return;
		}
		// equals() ignores dayPart and localLock, so those are compared here as well.
		if (this.equals(moment) && this.localLock == moment.localLock && Assertions.equalsNullSafe(this.dayPart, moment.dayPart)) {
			return;
		}
		this.gmt = moment.gmt;
		// Reads the source's live flag; a low value is reported but still copied.
		if (!moment.isLive && (this.gmt == 0 || this.gmt < 31536000000L)) {
			ErrorReporter.setLong("gmt", this.gmt);
			ErrorReporter.report(new IllegalStateException("gmt is unexpected, skipped"));
		}
		this.localTime = moment.localTime;
		this.isLive = moment.isLive;
		this.dayPart = moment.dayPart;
		this.timeZone = moment.timeZone;
		this.localLock = moment.localLock;
		// Clearing the flag makes the following call dispatch even if the last change was already
		// announced.
		this.changeNotified = false;
		this.notifyChanged();
	}

	public long getGmt () {
		// Live mode reads the clock on each call; a value of 0 is reported but still returned.
		if (this.isLive) {
			long gmt = TimeUtil.getNowGmt();
			if (gmt == 0) {
				ErrorReporter.report(new IllegalStateException("gmt is NaN"));
			}
			return gmt;
		}
		if (this.gmt == 0) {
			ErrorReporter.setBoolean("myIsLive", this.isLive);
			ErrorReporter.report(new IllegalStateException("myGmt is NaN"));
		}
		return this.gmt;
	}

	public long getDayStart () {
		long localTime = this.getLocalTimeFromGmt();
		if (localTime < 31536000000L) {
			ErrorReporter.setString("t", "" + localTime);
			ErrorReporter.report(new IllegalStateException("t < year"));
		}
		// Local times below DAY_MS are raised to DAY_MS before the day start is taken.
		return TimeUtil.getDayStart(localTime < TimeUtil.DAY_MS ? TimeUtil.DAY_MS : localTime);
	}

	public long getLocalTimeFromGmt () {
		return TimeUtil.gmtToLocal(this.getGmt(), this.timeZone);
	}

	/**
	 * The argument must be a non-null Moment, since the cast and the field reads need one. Two
	 * live Moments with the same zone are equal whatever their stored gmt. Otherwise, both gmt and
	 * zone must match.
	 */
	public boolean equals (Object other) {
		Moment moment = (Moment)other;
		if (this.isLive != moment.isLive) {
			return false;
		}
		if (!this.isLive || this.timeZone != moment.timeZone) {
			return this.gmt == moment.gmt && this.timeZone == moment.timeZone;
		}
		return true;
	}

	public boolean isAtDayStart () {
		long localNow = TimeUtil.getLocalNow(this.getTimeZone());
		return TimeUtil.getDayDelta(this.getLocalTimeNow(), localNow) == 0;
	}

	public boolean isAtDayEnd () {
		long localNow = TimeUtil.getLocalNow(this.getTimeZone());
		return TimeUtil.getDayDelta(this.getLocalTimeNow(), localNow + TimeUtil.DAY_MS) == 0;
	}

	public String getDayPart () {
		return this.dayPart;
	}

	public boolean getLocalLock () {
		return this.localLock;
	}

	public float getLocalRealHour () {
		// For example, a local time 23,400,000 ms past the day start gives 6.5.
		return this.getLocalTimeNow() % TimeUtil.DAY_MS / 3600000.0f;
	}

	public long getLocalTime () {
		// Uses the stored gmt even when live, and caches the result in localTime, which
		// setTimeZone later reads.
		this.localTime = this.gmt + (long)(this.timeZone * 3600000.0f);
		return this.localTime;
	}

	public long getLocalTimeMs () {
		// Unlike getLocalTime, this goes through getGmt, so a live Moment uses the clock.
		return this.getGmtMs() + (long)(this.timeZone * 3600000.0f);
	}

	public float getTimeZone () {
		return this.timeZone;
	}

	public void setLive () {
		if (this.isLive) {
			return;
		}
		// Leaving fixed mode clears dayPart and always dispatches.
		this.isLive = true;
		this.dayPart = null;
		this.rearmNotify();
		this.notifyChanged();
	}

	public void resetZoneOffset () {
		// Zeroing the cache makes the next getZoneOffset recompute; the flag is cleared but
		// nothing is dispatched.
		this.rearmNotify();
		this.zoneOffset = 0;
	}

	public boolean isLive () {
		return this.isLive;
	}

	public boolean isAtLocalDayStart () {
		long offset = this.getZoneOffset();
		return TimeUtil.getDayDelta(this.getLocalTimeNow(), offset) == 0;
	}

	public long getGmtMs () {
		return this.getGmt();
	}

	public long getLocalTimeNow () {
		if (this.isLive) {
			return this.getLocalTimeFromGmt();
		}
		return this.getLocalTime();
	}

	public long getZoneOffset () {
		// Recomputes when the cache is empty or past its expiry. The new expiry is now plus the
		// time left in the current local day, so a value taken three quarters of the way through
		// the day lasts one quarter of a day.
		if (this.cacheExpiry != Long.MIN_VALUE && this.cacheExpiry <= System.currentTimeMillis()) {
			this.zoneOffset = 0;
		}
		if (this.zoneOffset == 0) {
			long now = TimeUtil.getLocalNow(this.timeZone);
			long ms = now % TimeUtil.DAY_MS;
			this.zoneOffset = now;
			this.cacheExpiry = System.currentTimeMillis() + (TimeUtil.DAY_MS - ms);
			TimeUtil.getDayStart(now);
		}
		return this.zoneOffset;
	}

	public void setGmtFromLocal (long local) {
		// Always switches to fixed. It clears the flag unless the gmt is unchanged and the Moment
		// was already fixed, and it never dispatches.
		boolean wasLive = this.isLive;
		this.isLive = false;
		long gmt = TimeUtil.localToGmt(local, this.timeZone);
		if (gmt == 0) {
			ErrorReporter.report(new IllegalStateException("gmt is NaN"));
		}
		if (this.gmt == gmt && !wasLive) {
			return;
		}
		this.gmt = gmt;
		this.rearmNotify();
	}

	public void setGmt (long gmt) {
		// Rejects low values before touching any state. dayPart is cleared even when gmt is
		// unchanged.
		if (gmt == 0 || gmt < 31536000000L) {
			ErrorReporter.setLong("gmt", gmt);
			ErrorReporter.report(new IllegalStateException("gmt is unexpected, skipped"));
			return;
		}
		boolean wasLive = this.isLive;
		this.isLive = false;
		this.dayPart = null;
		if (this.gmt == gmt && !wasLive) {
			return;
		}
		this.gmt = gmt;
		this.rearmNotify();
	}

	public void setLocalDate (long localMs) {
		// Uses getLocalTimeNow, so a live Moment contributes the clock's time of day.
		long timeOfDay = this.getLocalTimeNow() % TimeUtil.DAY_MS;
		// localMs / DAY_MS is integer division, so floor acts on a whole number; the date part
		// comes from localMs and the time of day is kept.
		double dayOffset = TimeUtil.DAY_MS * Math.floor(localMs / TimeUtil.DAY_MS);
		this.setGmtFromLocal((long)(dayOffset + timeOfDay));
	}

	public void setLocalDay (long time) {
		// Returns early when the Moment is already fixed at this day with dayPart "day"; otherwise
		// it sets localTime first, because setGmtFromLocal derives gmt from it. It does not
		// dispatch.
		long dayStart = TimeUtil.floorToDay(time);
		long local = 54000000 + dayStart;
		if (!this.isLive && Assertions.equalsNullSafe(this.dayPart, "day") && this.localTime == local) {
			return;
		}
		this.localTime = local;
		this.setGmtFromLocal(this.localTime);
		this.dayPart = "day";
		this.rearmNotify();
	}

	public void setLocalLock (boolean value) {
		if (this.localLock == value) {
			return;
		}
		this.rearmNotify();
		this.localLock = value;
	}

	public void setLocalRealHour (float localRealHour) {
		long local;
		// Samples the clock first, so a live Moment takes today as the day.
		if (this.isLive) {
			this.gmt = TimeUtil.getNowGmt();
		}
		long zoneTime = TimeUtil.gmtToLocal(this.gmt, this.timeZone);
		long day = TimeUtil.getDayStart(zoneTime);
		long offset = (long)Math.floor(localRealHour * 3600000);
		// An hour at or past a full day is clamped to 86399999, and a negative hour lands before
		// the day start.
		if (offset >= TimeUtil.DAY_MS) {
			offset = 86399999;
		}
		local = day + offset;
		this.gmt = TimeUtil.localToGmt(local, this.timeZone);
		if (this.gmt == 0 || this.gmt < 31536000000L) {
			ErrorReporter.setLong("gmt", this.gmt);
			ErrorReporter.report(new IllegalStateException("gmt is unexpected, skipped"));
			return;
		}
		this.isLive = false;
		this.dayPart = null;
		this.rearmNotify();
		this.notifyChanged();
	}

	public void setLocalTime (long localTime) {
		this.setLocalTimeMs(localTime);
	}

	public void setLocalTimeMs (long localTimeMs) {
		// A value below DAY_MS is reported but still applied; the dispatch happens only if
		// setGmtFromLocal cleared the flag.
		if (localTimeMs < TimeUtil.DAY_MS) {
			ErrorReporter.setLong("localTimeMs", localTimeMs);
			ErrorReporter.report(new IllegalStateException("localTimeMs less than a day"));
		}
		this.setGmtFromLocal(localTimeMs);
		this.dayPart = null;
		this.notifyChanged();
	}

	public void setTimeZone (float v) {
		// NaN is logged and ignored.
		if (Float.isNaN(v)) {
			Logger.log("Moment.set-timeZone(), v=" + v);
			return;
		}
		if (this.timeZone == v) return;
		this.resetZoneOffset();
		String dayPart = this.dayPart;
		if (this.localLock && !this.isLive) {
			// Moving from zone 2 to zone 3 gives (2 - 3) × 3600000 = -3600000, so gmt moves one
			// hour earlier and the local wall time stays the same.
			long offsetMs = (long)((this.timeZone - v) * 60.0f * 60000.0f);
			this.gmt += offsetMs;
		}
		this.timeZone = v;
		// With a dayPart set, gmt is re-derived from the cached localTime in the new zone, which
		// also makes the Moment fixed; nothing is dispatched.
		if (dayPart != null) {
			this.setGmtFromLocal(this.localTime);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (isLive()) sb.append("live\n");
		sb.append("gmt=");
		sb.append(TimeUtil.formatDateTime(getGmt()));
		sb.append("\n");
		sb.append("local=");
		sb.append(TimeUtil.formatDateTime(getLocalTimeFromGmt()));
		sb.append("\n");
		sb.append("timeZone=");
		sb.append(getTimeZone());
		sb.append("\n");
		if (getLocalLock()) sb.append("localLock\n");
		sb.append("dayPart=");
		sb.append(dayPart);
		sb.append("\n");
		return sb.toString();
	}

	public long getTime () {
		return getGmt();
	}

	/** The same signal as changeNotifier. */
	public Signal onChange;
}
