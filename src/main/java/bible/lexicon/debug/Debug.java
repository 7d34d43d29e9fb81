/*
 * Static entry point for debug logging and diagnostics. Each public method passes its arguments
 * unchanged to a LexiconDebugDiagnostics instance resolved through Koin, so callers never hold a
 * reference to it. The class keeps no state, and its private constructor keeps it from being
 * instantiated from outside.
 */
package bible.lexicon.debug;

import org.koin.java.KoinJavaComponent;

/**
 * Facade для {@link LexiconDebugDiagnostics} из Koin. Настраиваемое отключение debug логирования в рантайме
 * — в {@link DebugLogSettings} (используется из {@link LexiconDebugDiagnostics}).
 */
public final class Debug {

    private Debug() {}

    /**
     * Resolves the diagnostics object from Koin on every call instead of caching it, so each
     * facade method depends on a started Koin container that has a definition for
     * LexiconDebugDiagnostics.
     */
    private static LexiconDebugDiagnostics diag() {
        return KoinJavaComponent.get(LexiconDebugDiagnostics.class);
    }

    public static void log(String source, boolean showInTabs) {
        diag().log(source, showInTabs);
    }

    public static void log(String source, String desc, boolean showInTabs) {
        diag().log(source, desc, showInTabs);
    }

    public static void exception(String source, String desc, boolean showInTabs) {
        diag().exception(source, desc, showInTabs);
    }

    public static void exception(Object component, String desc, boolean showInTabs) {
        diag().exception(component, desc, showInTabs);
    }

    public static void exception(Object component, Exception e, boolean showInTabs, String description, boolean sendByMail) {
        diag().exception(component, e, showInTabs, description, sendByMail);
    }

    public static void exception(Object component, Exception e, boolean showInTabs) {
        diag().exception(component, e, showInTabs);
    }

    public static void showStack(String source) {
        diag().showStack(source);
    }

    public static void sendDebugLog(boolean sendLogFile) {
        diag().sendDebugLog(sendLogFile);
    }

    public static void sendDebugScreen() {
        diag().sendDebugScreen();
    }

    public static void logInFile(String source, String desc) {
        diag().logInFile(source, desc);
    }

    public static void scanRootFolder() {
        diag().scanRootFolder();
    }

    public static void deviceInfo() {
        diag().deviceInfo();
    }

}
