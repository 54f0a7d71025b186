package com.mivorio.dev868107.app1064654;

import android.content.Context;

/**
 * The app's name for texts such as the share message.
 */
public final class AppDetails {

    private AppDetails() {
    }

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getIdentifier(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int identifier) {
        if (identifier > 0) {
            return context.getString(identifier);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
