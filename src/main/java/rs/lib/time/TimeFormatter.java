/*
 * Static helpers that turn times into display text and back. They choose the device clock format,
 * build "ago" strings from localized unit words, compose date and GMT-offset strings, and convert
 * between H:MM text and fractional hours. formatHoursMinutes and parseTime are instance methods
 * reached through INSTANCE. TIME_PATTERN is compiled once in the static block and used only by
 * parseTime.
 */
package rs.lib.time;

import android.text.format.DateFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.RsSystemContext;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.locale.Localizer;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.TimeUtil;

public final class TimeFormatter {
   public static final TimeFormatter INSTANCE;
   private static final Pattern TIME_PATTERN;

   private TimeFormatter() {
   }

   /**
    * Chooses "H:mm:ss" when the device is set to 24-hour time and "h:mm:ss" otherwise. The check
    * fails if RsSystemContext.geti() returns null.
    */
   public static final TimeFormat getLocalTimeFormat() {
      RsSystemContext context = RsSystemContext.geti();
      Intrinsics.checkNotNullExpressionValue(context, "RsSystemContext.geti()");
      boolean is24Hour = DateFormat.is24HourFormat(context.getContext());
      TimeFormat format;
      if (is24Hour) {
         format = TimeFormat.Companion.create("H:mm:ss");
      } else {
         format = TimeFormat.Companion.create("h:mm:ss");
      }

      return format;
   }

   /**
    * A NaN input throws IllegalStateException. For example, 3725 seconds gives minutes 62, hours 1
    * and days 0. That produces "1 <hour word> 02 <minute word>", plus " 05<second word>" when
    * showSeconds is set, and the text is then placed into the "{0} ago" template.
    */
   public static final String formatTimeAgo(float seconds, boolean showSeconds) {
      if (!Float.isNaN(seconds)) {
         String sign;
         boolean negative;
         if (!(seconds < 0)) {
            negative = false;
            sign = "";
         } else {
            seconds = -seconds;
            negative = true;
            sign = "";
         }

         // Each unit is floored from the previous one, so minutes and hours hold totals rather
         // than remainders.
         int minutes = (int)Math.floor((double)seconds / 60);
         int hours = (int)Math.floor((double)minutes / 60);
         int days = (int)Math.floor((double)hours / 24);
         // At a day or more, only the day count is shown and the sign is dropped. For example,
         // 90000 seconds gives days 1 and returns "1 " plus the localized "day ago".
         if (days > 0) {
            if (days == 1) {
               StringBuilder dayBuilder = new StringBuilder();
               dayBuilder.append("1 ");
               dayBuilder.append(Localizer.get("day ago"));
               return dayBuilder.toString();
            } else {
               StringBuilder daysBuilder = new StringBuilder();
               daysBuilder.append(String.valueOf(days));
               daysBuilder.append(" ");
               daysBuilder.append(Localizer.get("days ago"));
               return daysBuilder.toString();
            }
         } else {
            // Under a day, a negative input is marked with "+".
            if (negative) {
               sign = "+";
            }

            String prefix;
            if (seconds == 0.0F) {
               sign = "";
               prefix = sign;
            } else {
               prefix = sign;
            }

            // When there is at least one hour, the prefix becomes sign, hours, the short hour word
            // and a space.
            if (hours != 0) {
               StringBuilder hourBuilder = new StringBuilder();
               hourBuilder.append(sign);
               hourBuilder.append(String.valueOf(hours));
               hourBuilder.append(" ");
               hourBuilder.append(Localizer.get("id_short_hour"));
               hourBuilder.append(" ");
               prefix = hourBuilder.toString();
            }

            StringBuilder minuteBuilder = new StringBuilder();
            // The minute within the hour is padded to two digits only when an hour part is shown.
            // So 62 minutes reads "1 h 02", while 5 minutes stays "5".
            int minute = minutes % 60;
            minuteBuilder.append(String.valueOf(minute));
            String minuteText = minuteBuilder.toString();
            if (hours != 0) {
               minuteText = TimeUtil.formatTwoDigits(minute);
            }

            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append(prefix);
            textBuilder.append(minuteText);
            textBuilder.append(" ");
            textBuilder.append(Localizer.get("id_short_minute"));
            String text = textBuilder.toString();
            if (showSeconds) {
               StringBuilder secondBuilder = new StringBuilder();
               secondBuilder.append(text);
               secondBuilder.append(" ");
               // The seconds within the minute are truncated to an int and padded to two digits.
               secondBuilder.append(TimeUtil.formatTwoDigits((int)(seconds % 60)));
               secondBuilder.append(Localizer.get("id_short_second"));
               text = secondBuilder.toString();
            }

            return Localizer.format("{0} ago", text);
         }
      } else {
         throw new IllegalStateException("Check failed.");
      }
   }

   /**
    * Mask bit 2 forces showSeconds to false before delegating to the two-argument overload.
    */
   public static String formatTimeAgo(float seconds, boolean showSeconds, int mask, Object unused) {
      if ((mask & 2) != 0) {
         showSeconds = false;
      }

      return formatTimeAgo(seconds, showSeconds);
   }

   public static final String formatDate(String dayText, String monthText, String dateText, String lang) {
      Intrinsics.checkNotNullParameter(dayText, "dayText");
      Intrinsics.checkNotNullParameter(monthText, "monthText");
      Intrinsics.checkNotNullParameter(dateText, "dateText");
      Intrinsics.checkNotNullParameter(lang, "lang");
      String result;
      // For "ja", the order is month, date, "日 ", then day. Any other language gives "day month
      // date", so ("Mon", "Jan", "5", "en") returns "Mon Jan 5".
      if ("ja".equals(lang)) {
         StringBuilder builder = new StringBuilder();
         builder.append(monthText);
         builder.append(dateText);
         builder.append("日 ");
         builder.append(dayText);
         result = builder.toString();
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(dayText);
         builder.append(" ");
         builder.append(monthText);
         builder.append(" ");
         builder.append(dateText);
         result = builder.toString();
      }

      return result;
   }

   public static final String formatGmtOffset(float offset) {
      // The remainder keeps the sign of the input, so the value lands in (-24, 24).
      float hoursOffset = offset % 24;
      // whole hours are truncated toward zero so the minutes keep the offset's sign
      int hours = (int)hoursOffset;
      StringBuilder builder = new StringBuilder();
      builder.append("GMT");
      String sign;
      if (hoursOffset >= 0) {
         sign = "+";
      } else {
         sign = "-";
      }

      builder.append(sign);
      // A single-digit hour count is padded with "0", and the absolute value follows. So 5.5
      // becomes "GMT+0530", and -3.75 gives hours -3, fraction 0.75 and minutes 45, which is
      // "GMT-0345".
      if (hours / 10 == 0) {
         builder.append("0");
      }

      builder.append(Math.abs(hours));
      double fraction = Math.abs(hoursOffset - hours);
      // The fractional hour is floored to whole minutes.
      int minutes = (int)Math.floor(fraction * 60);
      if (minutes / 10 == 0) {
         builder.append("0");
      }

      builder.append(minutes);
      return builder.toString();
   }

   /**
    * Returns null for NaN. Otherwise it writes [-]hours:minutes from the value rounded to whole
    * minutes, so 2.5 becomes "2:30" and -0.5 becomes "-0:30".
    */
   public final String formatHoursMinutes(float value) {
      if (Float.isNaN(value)) {
         return null;
      } else {
         int total = Math.round(Math.abs(value) * 60);
         StringBuilder builder = new StringBuilder();
         builder.append(value < 0 ? "-" : "");
         builder.append(String.valueOf(total / 60));
         builder.append(":");
         builder.append(TimeUtil.formatTwoDigits(total % 60));
         return builder.toString();
      }
   }

   /**
    * Accepts an optional minus, then H:MM with an optional :SS that is matched but ignored. For
    * example, "-1:30" returns -1.5. Null or non-matching text returns the Float.NaN value.
    */
   public final float parseTime(String text) {
      if (text == null) {
         return Float.NaN;
      } else {
         Matcher match = TIME_PATTERN.matcher(text);
         if (match.matches()) {
            boolean negative = true;
            byte sign;
            float hours;
            // Group 1 is the optional minus sign. When it is absent or empty, the result is
            // positive.
            if (match.group(1) == null || match.group(1).isEmpty()) {
               negative = false;
            }

            if (negative) {
               sign = -1;
            } else {
               sign = 1;
            }

            // Group 2 holds the hours and group 3 the minutes. The seconds in group 5 are never
            // read, so "1:30:59" still gives 1.5.
            hours = Integer.parseInt(match.group(2)) + (float) Integer.parseInt(match.group(3)) / 60;
            return sign * hours;
         } else {
            return Float.NaN;
         }
      }
   }

   /**
    * Both bounds are exclusive. When end is less than start, the range wraps past midnight, so end
    * and any hour before start are shifted by 24. For example, start 22 and end 2 with hour 1 give
    * adjustedEnd 26 and hour 25, which is true, while hour 22 itself is false.
    */
   public static final boolean isHourInRange(float hour, float start, float end) {
      float adjustedEnd;
      if (end < start) {
         adjustedEnd = end + 24;
         if (hour < start) {
            hour += 24;
         }
      } else {
         adjustedEnd = end;
      }

      return hour > start && hour < adjustedEnd;
   }

   static {
      INSTANCE = new TimeFormatter();
      // An optional minus, optional whitespace, hours and minutes of one or two digits, and an
      // optional :SS. Because parseTime calls matches(), the whole string must fit this pattern.
      TIME_PATTERN = Pattern.compile("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", Pattern.CASE_INSENSITIVE);
   }
}
