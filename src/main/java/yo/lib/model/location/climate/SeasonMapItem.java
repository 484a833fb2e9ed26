/*
 * Pairs a season id with a date and renders it as "MM.DD:seasonId", or as the bare id when no date
 * is set. The copy constructor duplicates both fields.
 */
package yo.lib.model.location.climate;

import org.jetbrains.annotations.NotNull;

import rs.lib.mp.time.TimeUtil;

/**
 * Item of season map.
 */
public final class SeasonMapItem {
    private long date;

    public final String getSeasonId() {
        return this.seasonId;
    }

    public final void setSeasonId(@NotNull String seasonId) {
        this.seasonId = seasonId;
    }

    @NotNull
    private String seasonId;

    public SeasonMapItem(long date, @NotNull String seasonId) {
        super();
        this.date = date;
        this.seasonId = seasonId;
    }

    public SeasonMapItem(@NotNull SeasonMapItem item) {
        this(item.date, item.seasonId);
    }

    private final String formatDate(long time) {
        StringBuilder builder = new StringBuilder();
        // One is added to the month index before formatting, so index 2 on day 5 gives "03.05".
        String part = TimeUtil.formatTwoDigits(TimeUtil.getMonthIndex(time) + 1);
        builder = builder.append(part).append(".");
        part = TimeUtil.formatTwoDigits(TimeUtil.getDayOfMonth(time));
        return builder.append(part).toString();
    }

    public final long getDate() {
        return this.date;
    }

    public final void setDate(long date) {
        this.date = date;
    }

    @NotNull
    @Override
    public String toString() {
        String prefix = "";
        // A date of 0 means no date, so toString returns only the season id, for example "spring".
        if (this.date != 0L) {
            prefix += this.formatDate(this.date) + ":";

        }

        return prefix + this.seasonId;
    }
}
