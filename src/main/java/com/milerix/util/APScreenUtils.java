package com.milerix.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size as sent in the X-AP-Screen header.
 */
public class APScreenUtils {

    /** "widthxheight" in pixels, or "" without a context. */
    public static String getScreenSizeString(Context context) {
        if (context == null) {
            return "";
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
