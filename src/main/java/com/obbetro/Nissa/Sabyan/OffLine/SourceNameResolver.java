/*
 * Gives the app's display name in two steps: resolveId reads the label's resource id, and resolve
 * turns an id into text, from the string resource when the id is positive and from the package
 * manager's label otherwise.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.content.Context;

/**
 * The name of the source the screens share from: the app's label. The share text falls back to
 * "listening to" this name when no track can be described.
 */
public final class SourceNameResolver {

    private SourceNameResolver() {
    }

    /** The string resource id of the app's label, or 0 when the label is not a resource. */
    public static int resolveId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name for an id from resolveId. An id that is not a resource (0 or the screens' unset -1)
     * gives the app's label as the package manager reads it.
     */
    public static String resolve(Context context, int id) {
        // Only positive ids are looked up, so 0 and -1 never reach getString, which throws for an
        // id that names no resource.
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
