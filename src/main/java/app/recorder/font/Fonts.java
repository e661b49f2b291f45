package app.recorder.font;

import android.graphics.Typeface;

import app.core.AppGlobals;

/**
 * The static block runs on first use, so AppGlobals.appContext must already be set.
 */
public class Fonts {
    public static final Typeface blackTypeface;

    static {
        // the light font is loaded but not kept
        Typeface.createFromAsset(AppGlobals.appContext.getAssets(), "roboto_light.ttf");
        blackTypeface = Typeface.createFromAsset(AppGlobals.appContext.getAssets(), "roboto_black.ttf");
    }
}
