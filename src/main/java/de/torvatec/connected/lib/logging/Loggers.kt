/*
 * Hands out the SLF4J logger whose name matches the one LogConfigurator attaches file and Logcat
 * appenders to.
 */
package de.torvatec.connected.lib.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Loggers.kt : To expose the different loggers of the library
 */
object Loggers {

    /**
     * Name of the logger for Alexa
     */
    const val ALEXA_LOGGER_NAME = "AlexaInCar"

    fun getAlexaLogger(): Logger = LoggerFactory.getLogger(ALEXA_LOGGER_NAME)
}
