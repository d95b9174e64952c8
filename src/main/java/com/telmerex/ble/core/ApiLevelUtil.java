package com.telmerex.ble.core;

import android.os.Build;

/**
 * API level checks of the library: the LE API exists from API 18 (JELLY_BEAN_MR2) on.
 */
final class ApiLevelUtil
{
    /**
     * Static checks only; never instantiated.
     */
    private ApiLevelUtil()
    {
    }

    /**
     * @return true below API 18, where the platform has no LE API
     */
    static boolean isLegacyApi()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * @return true if the API level offers BLE
     */
    static boolean isLeSupportedByApi()
    {
        // Exact complement of isLegacyApi: exactly one of the two is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
