/*
 * Supplies the screens' calls for loading an ad into a layout and resuming ads, but loads nothing,
 * so the layout passed in is never changed.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: there is no ad service here, so no ad is ever loaded. The screens call it where an
 * ad would be loaded into their contentAdLayout and where it would be resumed; the layout is left
 * as it is.
 */
public final class AdHelper {

    /**
     * Private, so the class is used only through its static calls.
     */
    private AdHelper() {
    }

    /** Loads no ad. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Does nothing. */
    public static void resume() {
    }
}
