package bible.lexicon.logging

import android.content.Context

/**
 * Factory function to create the appropriate Logger instance.
 * This is the central place to decide which logging implementation to use.
 */
fun createLogger(context: Context): Logger {
    // context is unused. Every call returns a LogcatLogger with the default tag.
    return LogcatLogger()
}
