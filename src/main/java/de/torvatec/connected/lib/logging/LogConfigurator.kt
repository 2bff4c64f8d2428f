/*
 * Configures Logback at runtime. configureLogger builds a base folder on external storage from the
 * app id, and then configureFileLogger attaches a daily rolling file appender and a Logcat
 * appender to one named logger. A flag, guarded by @Synchronized on both public methods, keeps
 * this from happening more than once until resetLogger clears the Logback context and the flag.
 * LOG_BASE_PATH is set before the helpers run because they all read it, so they must only be
 * called from configureLogger.
 */
package de.torvatec.connected.lib.logging

import android.os.Environment
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import org.slf4j.LoggerFactory

/**
 *
 * Set up file logging for alexa
 */
object LogConfigurator {

    /**
     * File pattern: timestamp to the millisecond, class name without its package (%class{0}),
     * level padded to five characters, thread, message and a line break.
     */
    private val DEFAULT_FILE_LOG_PATTERN = "[%d{yyyy-MM-dd HH:mm:ss.SSS}][%class{0}][%-5level][%thread]: %msg%n"
    private val CONSOLE_LOG_PATTERN = "[%class{0}][%-5level][%thread]: %msg%n"

    /**
     * Passed to the rolling policy as maxHistory. Because the rollover pattern is daily, this
     * keeps about 30 archived day files before older ones are deleted.
     */
    private val MAX_HISTORY_AGE = 30 //days

    private var isConfigured = false
    private var LOG_BASE_PATH: String? = null

    /**
     *  Configure the logger for text files
     *
     *  @param appId       App id used as the sub folder under connected_app
     *
     */
    @Synchronized
    fun configureLogger(appId: String) {
        if (!isConfigured) {
            // For an appId of com.example.app, this gives <external
            // storage>/connected_app/com.example.app/. The trailing slash lets configureFileLogger
            // append a folder name directly.
            LOG_BASE_PATH = Environment.getExternalStorageDirectory().path + "/connected_app/" + appId + "/"
            // The cast succeeds only when SLF4J is bound to Logback. Otherwise it throws
            // ClassCastException and the flag stays false.
            val context = LoggerFactory.getILoggerFactory() as LoggerContext
            configureIpaFileLogger(context)
            configureA4AFileLogger(context)
            // Set only after both configuration steps return, so an exception in either leaves the
            // flag false and the next call tries again.
            isConfigured = true
        }
    }

    private fun configureA4AFileLogger(context: LoggerContext) {
        // A4A file logging is not configured
    }

    private fun configureIpaFileLogger(context: LoggerContext) {
        val folder = "AlexaInCar"

        val loggerName = Loggers.ALEXA_LOGGER_NAME
        configureFileLogger(context, folder, loggerName)
    }

    private fun configureFileLogger(context: LoggerContext, folder: String, loggerName: String) {
        val logPath = LOG_BASE_PATH + folder + "/"

        // The active file is logPath + "log.txt". Only archived files take the dated name.
        val fileName = getLogFileFirst(logPath, getLogFileName())
        val fileAppender = getRollingFileAppender(context, fileName)
        // The policy and encoder are started and assigned to the appender before
        // fileAppender.start(), which needs both in place.
        val policy = getRollingPolicy(context, fileAppender, logPath)
        policy.start()

        val layoutEncoder = getLayoutEncoder(context, DEFAULT_FILE_LOG_PATTERN)
        layoutEncoder.start()

        fileAppender.rollingPolicy = policy
        fileAppender.encoder = layoutEncoder
        fileAppender.start()

        val logcatAppender = getDefaultLogcatAppender(context)
        logcatAppender.start()

        val logger = LoggerFactory.getLogger(loggerName) as Logger
        logger.level = Level.DEBUG
        logger.addAppender(fileAppender)
        logger.addAppender(logcatAppender)
    }

    private fun getDefaultLogcatAppender(context: LoggerContext): LogcatAppender {
        val logcatAppender = LogcatAppender()
        val appenderLayoutEncoder = PatternLayoutEncoder()
        appenderLayoutEncoder.pattern = CONSOLE_LOG_PATTERN
        appenderLayoutEncoder.context = context
        appenderLayoutEncoder.start()
        logcatAppender.encoder = appenderLayoutEncoder
        logcatAppender.start()
        return logcatAppender
    }

    private fun getLogFileName() = "log.txt"

    /**
     * %d{yyyy-MM-dd} makes the rollover daily: at each day change, log.txt is archived as
     * log.<that day>.txt in the same folder.
     */
    private fun getLogFileRolloverPattern() = "log.%d{yyyy-MM-dd}.txt"

    private fun getLogFileFirst(logPath: String, logFileName: String) = logPath + logFileName

    private fun getRollingFileAppender(context: LoggerContext, file: String): RollingFileAppender<ILoggingEvent> {
        val rollingFileAppender = RollingFileAppender<ILoggingEvent>()
        rollingFileAppender.context = context
        rollingFileAppender.file = file
        rollingFileAppender.isAppend = true
        return rollingFileAppender
    }

    private fun getRollingPolicy(context: LoggerContext,
                                 rollingFileAppender: RollingFileAppender<ILoggingEvent>,
                                 logPath: String): TimeBasedRollingPolicy<ILoggingEvent> {
        val rollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>()
        val logFileRollover = logPath + getLogFileRolloverPattern()
        rollingPolicy.fileNamePattern = logFileRollover
        rollingPolicy.maxHistory = MAX_HISTORY_AGE
        // Links the policy to the appender so the policy can find the active file it has to roll
        // over.
        rollingPolicy.setParent(rollingFileAppender)
        rollingPolicy.context = context
        return rollingPolicy
    }

    private fun getLayoutEncoder(context: LoggerContext, format: String): PatternLayoutEncoder {
        val layoutEncoder = PatternLayoutEncoder()
        layoutEncoder.pattern = format
        layoutEncoder.context = context
        return layoutEncoder
    }

    @Synchronized
    fun resetLogger() {
        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        // reset stops and detaches all appenders, so a later configureLogger call rebuilds
        // everything from scratch instead of adding duplicates.
        context.reset()
        isConfigured = false
    }
}
