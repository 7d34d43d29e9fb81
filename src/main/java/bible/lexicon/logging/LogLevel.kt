/*
 * Logging severities passed to Logger.log, declared from VERBOSE to WTF.
 */
package bible.lexicon.logging

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, WTF }
