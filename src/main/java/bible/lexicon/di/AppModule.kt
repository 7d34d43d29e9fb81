package bible.lexicon.di

import bible.lexicon.debug.LexiconDebugDiagnostics
import bible.lexicon.logging.Logger
import bible.lexicon.logging.SettingsGatedLogger
import bible.lexicon.logging.createLogger
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Main Koin module for the Lexicon app.
 *
 * Declares all dependencies for the application.
 */
val appModule =
    module {
        // Logging - singleton: zero-dependency logger gated by user debug toggle
        single<Logger>(createdAtStart = true) {
            // createdAtStart builds the logger as soon as Koin starts. The gate reads the setting
            // on every call, not once here.
            SettingsGatedLogger(createLogger(androidContext()))
        }

        // Debug diagnostics
        single {
            // get() resolves the constructor argument by type from this module.
            LexiconDebugDiagnostics(get())
        }

    }
