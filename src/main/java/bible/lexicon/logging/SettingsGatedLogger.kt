/*
 * Wraps another Logger and forwards each call unchanged, but only while
 * DebugLogSettings.isUserDebugLoggingEnabled() returns true. The setting is read on every call, so
 * a toggle applies to the next message with no new instance. When it is off, errors and asserts
 * are dropped too.
 */
package bible.lexicon.logging

import bible.lexicon.debug.DebugLogSettings

/**
 * Gates all [Logger] calls on the user debug logging setting.
 * Writes to [delegate] only when enabled.
 */
class SettingsGatedLogger(private val delegate: Logger) : Logger {

    override fun verbose(message: String, vararg args: Any?) {
        if (DebugLogSettings.isUserDebugLoggingEnabled()) delegate.verbose(message, *args)
    }

    override fun debug(message: String, vararg args: Any?) {
        if (DebugLogSettings.isUserDebugLoggingEnabled()) delegate.debug(message, *args)
    }

    override fun info(message: String, vararg args: Any?) {
        if (DebugLogSettings.isUserDebugLoggingEnabled()) delegate.info(message, *args)
    }

    override fun warn(message: String, vararg args: Any?) {
        if (DebugLogSettings.isUserDebugLoggingEnabled()) delegate.warn(message, *args)
    }

    override fun error(throwable: Throwable?, message: String, vararg args: Any?) {
        if (DebugLogSettings.isUserDebugLoggingEnabled()) delegate.error(throwable, message, *args)
    }

    override fun assert(throwable: Throwable?, message: String, vararg args: Any?) {
        if (DebugLogSettings.isUserDebugLoggingEnabled()) delegate.assert(throwable, message, *args)
    }

    /**
     * This forwards to delegate.log, not to this class's level methods, so the setting is checked
     * once per call.
     */
    override fun log(level: LogLevel, message: String, vararg args: Any?) {
        if (DebugLogSettings.isUserDebugLoggingEnabled()) delegate.log(level, message, *args)
    }
}
