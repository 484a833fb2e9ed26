/*
 * Picks a clock text size that fits both a height budget and a width limit. Callers first call
 * setSize, setAmPm and setMaxWidth; ClockWidgetModel does this in updateSize and buildData.
 * fitTextSize then measures a sample time string through TextMeasurer, scales it to the height,
 * and shrinks it in proportion if the measured width plus a margin is wider than maxWidth.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import kotlin.math.MathKt;

import yo.app.R;

public final class ClockTextFitter {
	private final TextMeasurer textMeasurer;
	private final Context context;
	private int size;
	private boolean amPm;
	private int maxWidth;

	public ClockTextFitter(Context context) {
		this.context = context;
		this.textMeasurer = new TextMeasurer(context);
	}

	public final int fitTextSize(int preferredSize) {
		// A size of zero or less means updateSize never ran, or the alarm padding used up the
		// whole height, so the preferred size is used unchanged.
		if (this.size <= 0) {
			return preferredSize;
		}
		// Sample of the widest time text, with AM/PM markers at a third of the size
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (this.amPm) {
			ssb.append("AM");
		}
		ssb.append("44:44");
		if (this.amPm) {
			ssb.append("AM");
			// Span indexes assume the "AMxx:xxAM" layout: 0..2 is the leading marker and 7..9 the
			// trailing one.
			ssb.setSpan(new AbsoluteSizeSpan(this.size / 3, false), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			ssb.setSpan(new AbsoluteSizeSpan(this.size / 3, false), 7, 9, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		int textSize = this.textMeasurer.fitTextSize(ssb, this.size);
		// Two content margins of horizontal room are added to the measured width.
		int pixelOffset = Math.round(this.context.getResources().getDimension(R.dimen.double_content_margin));
		// The width is measured at this.size, because fitTextSize left that value in the measurer,
		// and not at the fitted textSize.
		int textWidth = this.textMeasurer.measureWidth(ssb) + pixelOffset;
		if (textWidth > this.maxWidth) {
			// Example: maxWidth 600 and textWidth 800 give k 0.75, so a fitted size of 200 becomes
			// 150.
			float k = (float)this.maxWidth / (float)textWidth;
			textSize = MathKt.roundToInt(k * textSize);
		}
		return textSize;
	}

	public final void setAmPm(boolean isOn) {
		this.amPm = isOn;
	}

	public final void setMaxWidth(int value) {
		this.maxWidth = value;
	}

	public final void setSize(int value) {
		this.size = value;
	}
}
