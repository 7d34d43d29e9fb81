/*
 * Writes Logger calls to Android logcat under one tag, "Lexicon" unless another is given. Each
 * level method formats its message and passes it to the matching android.util.Log call, while
 * log(level) only dispatches to those methods, so ERROR, ASSERT and WTF sent through it never
 * carry a throwable.
 */
package bible.lexicon.logging

import android.util.Log
import java.util.Locale

class LogcatLogger(
    private val defaultTag: String = "Lexicon"
) : Logger {
    
    /**
     * With no args the message comes back unchanged, so a literal "%" is safe. If String.format
     * throws, for example "count %d" with "abc", the result is "count %d [abc]" instead of an
     * exception.
     */
    private fun formatMessage(message: String, vararg args: Any?): String {
        return if (args.isEmpty()) {
            message
        } else {
            try {
                // Locale.US keeps number output, such as the decimal separator, the same on every
                // device locale.
                String.format(Locale.US, message, *args)
            } catch (e: Exception) {
                // Fallback to simple concatenation if formatting fails
                "$message ${args.contentToString()}"
            }
        }
    }
    
    override fun verbose(message: String, vararg args: Any?) {
        Log.v(defaultTag, formatMessage(message, *args))
    }
    
    override fun debug(message: String, vararg args: Any?) {
        Log.d(defaultTag, formatMessage(message, *args))
    }
    
    override fun info(message: String, vararg args: Any?) {
        Log.i(defaultTag, formatMessage(message, *args))
    }
    
    override fun warn(message: String, vararg args: Any?) {
        Log.w(defaultTag, formatMessage(message, *args))
    }
    
    override fun error(throwable: Throwable?, message: String, vararg args: Any?) {
        val formattedMessage = formatMessage(message, *args)
        // Only the overload taking a throwable makes logcat print the stack trace.
        if (throwable != null) {
            Log.e(defaultTag, formattedMessage, throwable)
        } else {
            Log.e(defaultTag, formattedMessage)
        }
    }
    
    override fun assert(throwable: Throwable?, message: String, vararg args: Any?) {
        val formattedMessage = formatMessage(message, *args)
        if (throwable != null) {
            Log.wtf(defaultTag, formattedMessage, throwable)
        } else {
            Log.wtf(defaultTag, formattedMessage)
        }
    }
    
    override fun log(level: LogLevel, message: String, vararg args: Any?) {
        when (level) {
            LogLevel.VERBOSE -> verbose(message, *args)
            LogLevel.DEBUG -> debug(message, *args)
            LogLevel.INFO -> info(message, *args)
            LogLevel.WARN -> warn(message, *args)
            LogLevel.ERROR -> error(null, message, *args)
            // ASSERT and WTF both map to Log.wtf.
            LogLevel.ASSERT, LogLevel.WTF -> assert(null, message, *args)
        }
    }
}
