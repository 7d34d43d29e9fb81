package bible.lexicon.debug;

import bible.lexicon.MainActivity;

/**
 * Решает, пишутся ли сообщения отладки. Проверка читает настройки на каждый вызов лога.
 * <ul>
 *     <li>Активности ещё нет ({@code hThis == null}) или конфиг не инициализирован — {@code false}.</li>
 *     <li>Иначе {@code true}, если включён таб отладки или мини-консоль (оба флага {@code false} по умолчанию).</li>
 * </ul>
 */
public final class DebugLogSettings {

    private DebugLogSettings() {}

    /**
     * Both settings are read on every call, so toggling either one affects the next log call
     * without a restart.
     */
    public static boolean isUserDebugLoggingEnabled() {
        MainActivity hThis = MainActivity.hThis;
        if (hThis == null || hThis.config == null) {
            return false;
        }
        return hThis.config.settings.getBoolean("settDebug", false)
            || hThis.config.settings.getBoolean("settDebugConsole", false);
    }

}
