/*
 * Device checks read the manufacturer string and SDK level at call time. EvreZaPlugin uses
 * isKnownVendor and isAndroidOreoOrLater to decide which activity results it claims and forwards.
 */
package evreza.plugin

import android.os.Build
import java.util.Locale

fun isHonorFamily(): Boolean {
    // Lowercasing with Locale.US keeps the substring matches the same on every device locale, so a
    // Turkish locale cannot turn "I" into a dotless i.
    val manufacturer = Build.MANUFACTURER.lowercase(Locale.US)
    return manufacturer.contains("") || manufacturer.contains("honor")
}

/**
 * The checks short-circuit left to right, so the vivo and oppo checks run only when the earlier
 * ones return false.
 */
fun isKnownVendor(): Boolean = isLegacyVendor() || isVivoDevice() || isOppoDevice()

fun isOppoDevice(): Boolean {
    val manufacturer = Build.MANUFACTURER.lowercase(Locale.US)
    return manufacturer.contains("oppo")
}

fun isVivoDevice(): Boolean {
    val manufacturer = Build.MANUFACTURER.lowercase(Locale.US)
    return manufacturer.contains("vivo")
}

fun isLegacyVendor(): Boolean {
    val manufacturer = Build.MANUFACTURER.lowercase(Locale.US)
    return manufacturer.contains("")
}

/**
 * Build.VERSION_CODES.O is API level 26.
 */
fun isAndroidOreoOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
