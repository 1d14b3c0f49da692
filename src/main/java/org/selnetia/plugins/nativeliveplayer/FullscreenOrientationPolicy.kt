package org.selnetia.plugins.nativeliveplayer

import android.content.pm.ActivityInfo

object FullscreenOrientationPolicy {
    /** Fullscreen follows the sensor in landscape; otherwise the screen stays in portrait. */
    fun requestedOrientation(fullscreen: Boolean): Int =
        if (fullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}
