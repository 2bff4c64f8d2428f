/*
 * Drops null map values; mapToFirstValue keeps each key's first element, dropping empty or
 * null-headed entries.
 */
package de.torvatec.connected.lib.util.kotlin_extensions

fun <K, V> Map<K, V?>.filterNotNullValues() =
        filterValues { it != null }.mapValues { it.value!! }

fun <K, V> Map<K, Iterable<V?>>.mapToFirstValue() = mapValues { it.value.firstOrNull() }.filterNotNullValues()
