/*
 * Builds a log message by appending values to a starting text; toString gives the message.
 */
package de.torvatec.connected.lib.player

class LogMessageBuilder private constructor(text: String) {
    private val builder = StringBuilder(text)

    fun append(value: Any?): LogMessageBuilder {
        builder.append(value)
        return this
    }

    override fun toString(): String = builder.toString()

    companion object {
        @JvmStatic
        fun create(text: String): LogMessageBuilder = LogMessageBuilder(text)

        @JvmStatic
        fun start(text: String): LogMessageBuilder = LogMessageBuilder(text)
    }
}
