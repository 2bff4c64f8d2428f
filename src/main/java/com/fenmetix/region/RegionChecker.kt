/*
 * Derives region and variant flags from substring tests on one fixed flavor string. Each property
 * recomputes on every read. The flags can overlap, and with the literal shown every test returns
 * false.
 */
package com.fenmetix.region

// Region checks against the build flavor name
object RegionChecker {
    val isChina: Boolean
        get() = "examplestoreflavor".contains("china")

    val isDevelopmentOrUniversal: Boolean
        get() = "examplestoreflavor".startsWith("development")
                || "examplestoreflavor".startsWith("integration")
                || "examplestoreflavor".endsWith("universal")
                || "examplestoreflavor".endsWith("miniuniversal")

    val isHongKong: Boolean
        get() = "examplestoreflavor".contains("hongkong")

    val isMini: Boolean
        get() = "examplestoreflavor".contains("mini")

    val isNorthAmerica: Boolean
        get() = "examplestoreflavor".contains("northamerica")

    /**
     * A name ending in miniuniversal makes this true, and it also makes isMini and
     * isDevelopmentOrUniversal true, so callers that branch on several flags must choose which to
     * test first.
     */
    val isUniversalChina: Boolean
        get() = "examplestoreflavor".endsWith("universalchina") || "examplestoreflavor".endsWith("miniuniversal")

    val isUniversalRow: Boolean
        get() = "examplestoreflavor".contains("universalrow")
}
