/*
 * Measures text by laying it out in one off-screen TextView at textSize pixels. Each call
 * overwrites that view's text and size, so a result reflects only the call that made it.
 * fitTextSize also sets textSize, which later width and height measures then use.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import kotlin.math.MathKt;

public final class TextMeasurer {
	private final TextView textView;
	public int textSize;

	public TextMeasurer(Context context) {
		this.textView = new TextView(context);
		this.textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private final TextView layoutText(CharSequence text) {
		this.textView.setText(text);
		this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
		// A measure spec of 0 is UNSPECIFIED with size 0 in both directions, so the view takes the
		// natural size of its text.
		this.textView.measure(0, 0);
		return this.textView;
	}

	public final int fitTextSize(CharSequence text, int size) {
		this.textSize = size;
		layoutText(text);
		// Scales the size by how far the laid-out height overshoots it; for example size 200 with
		// a measured height of 250 gives 200 × 0.8 = 160.
		return MathKt.roundToInt(size * (size / (float)this.textView.getMeasuredHeight()));
	}

	public final int measureHeight(CharSequence text) {
		return layoutText(text).getMeasuredHeight();
	}

	public final int measureWidth(CharSequence text) {
		return layoutText(text).getMeasuredWidth();
	}
}
