/*
 * Declares the app's logging calls: one per level with format arguments, plus log, which takes a
 * LogLevel; error and assert also take a throwable, which may be null.
 */
package bible.lexicon.logging

/**
 * The app's logger: one call per level, with String.format-style args.
 */
interface Logger {
    fun verbose(message: String, vararg args: Any?)
    fun debug(message: String, vararg args: Any?)
    fun info(message: String, vararg args: Any?)
    fun warn(message: String, vararg args: Any?)
    fun error(throwable: Throwable?, message: String, vararg args: Any?)
    fun assert(throwable: Throwable?, message: String, vararg args: Any?)
    fun log(level: LogLevel, message: String, vararg args: Any?)
}
