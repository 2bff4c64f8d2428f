/*
 * Converts byte arrays to text: a UTF-8 string cut at the first zero byte, or uppercase hex with
 * two characters per byte.
 */
package de.torvatec.connected.lib.util.kotlin_extensions

/**
 * Constructs a String from a byte array, using the UTF-8 character set, stopping at the first null byte
 * if one is found.
 */
fun ByteArray.nullTerminatedUtf8String(): String = indexOf(0x00).run {
    if (this >= 0) String(this@nullTerminatedUtf8String, 0, this, Charsets.UTF_8) else String(this@nullTerminatedUtf8String, Charsets.UTF_8)
}

fun ByteArray.toHexCharSequence(): CharSequence {
    val hexChars = "0123456789ABCDEF"
    val sb = StringBuilder(size * 2)
    forEach {
        // Infix calls run left to right, so this is (value shr 4) and 0x0F; the mask drops sign
        // extension, e.g. byte 0xAB gives 'A'.
        sb.append(hexChars[it.toInt() shr 4 and 0x0F])
        sb.append(hexChars[it.toInt() and 0x0F])
    }
    return sb
}

fun ByteArray.toHexString(): String = this.toHexCharSequence().toString()
