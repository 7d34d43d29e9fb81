package bible.lexicon

import android.app.Application
import bible.lexicon.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Application class for Lexicon.
 */
class LexiconApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Koin must start before any component asks for a dependency. startKoin throws if Koin is
        // already running in this process.
        startKoin {
            // androidContext injects the application's context
            androidContext(this@LexiconApplication)
            // Load our app-level module
            modules(appModule)
        }

    }
}
