package com.intel.shg.notification;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Keeps a single shared instance of the application's sans-serif typeface.
 */
public class Fonts {

    private static Typeface sansSerif;

    /**
     * The typeface is created on first use and shared afterwards; context is not used.
     */
    public static Typeface getSansSerif(Context context) {
        if (sansSerif == null) {
            sansSerif = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return sansSerif;
    }
}
