package bible.lexicon.utils;

import java.util.Objects;

public final class RecordHelper {

    public static int hash(Object first, Object second) {
        // A null field hashes as 0, so hash("a", null) = 97 * 31 = 3007.
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static String toStringOf(Object[] values, Class recordClass, String fieldNames) {
        // Names split on ';' and pair with values by index, so values needs at least that many
        // entries. Empty fieldNames gives "Name[]".
        final String[] names = fieldNames.length() == 0 ? new String[0] : fieldNames.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(recordClass.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
