/*
 * Tells whether Build.MANUFACTURER reports Samsung, ignoring case; a null value yields false.
 */
package com.calbeto.adk.videokernel.impl.android.ntv.util;

import android.os.Build;

public class ModelManufacturerUtil {
    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
