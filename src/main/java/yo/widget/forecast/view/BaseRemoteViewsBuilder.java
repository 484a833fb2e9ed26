package yo.widget.forecast.view;

import android.content.Context;
import android.widget.RemoteViews;

import app.core.RsSystemContext;

import yo.app.R;

/**
 * Base of the widget view builders: the layout, the text colour and the background (image, colour
 * and a 0..1 alpha), white text on a half-transparent black background.
 */
public abstract class BaseRemoteViewsBuilder {
    /**
     * Taken at construction, so the system context must exist before a builder is made.
     */
    protected final Context myContext = RsSystemContext.geti().getContext();
    protected int layoutId;
    /**
     * ARGB: opaque white.
     */
    protected int textColor = 0xFFFFFFFF;
    protected int backgroundResId = R.drawable.widget_background;
    protected int backgroundColor = 0xFF000000;
    /**
     * A 0..1 fraction, not 0..255.
     */
    protected float backgroundAlpha = 0.5f;

    public final void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract RemoteViews createRemoteViews();
}
