/*
 * Passes images through unchanged: process returns the same Bitmap object it receives, and the
 * companion's isEnabled always reports false. The context is checked for null but not kept.
 */
package app.effects;

import android.content.Context;
import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapProcessor {

    public static final Companion companion = new Companion();

    public BitmapProcessor(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final Bitmap process(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        return bitmap;
    }

    public static final class Companion {
        private Companion() {
        }

        public final boolean isEnabled() {
            return false;
        }
    }
}
