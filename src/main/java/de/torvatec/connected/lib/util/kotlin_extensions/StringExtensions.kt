/*
 * Null-tolerant string helpers: isNotEmpty is false for null, and splitPairOrNull cuts a string at
 * the first delimiter into key and value, or gives null when there is none.
 */
package de.torvatec.connected.lib.util.kotlin_extensions

fun String?.isNotEmpty(): Boolean = !isNullOrEmpty()

/** "a=b=c".splitPairOrNull("=") gives ("a", "b=c"); "abc" gives null. */
fun String.splitPairOrNull(delimiter: String): Pair<String, String>? {
    val index = indexOf(delimiter)
    return if (index < 0) null else Pair(substring(0, index), substring(index + delimiter.length))
}
