/*
 * Lazily obtains one Logger instance from LoggerFactory.getLogger on the first request and returns that same instance
 * to every later caller.
 */
package app.evreza.factory

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LoggerProvider {

    private val loggerHolder by lazy {
        LoggerFactory.getLogger("SmartAccess")
    }

    fun getLogger(): Logger = loggerHolder

}
