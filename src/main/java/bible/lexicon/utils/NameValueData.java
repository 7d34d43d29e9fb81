package bible.lexicon.utils;

import java.util.Objects;

/**
 * Immutable name/value pair. Equality and hash use both fields, and either may be null.
 */
public final class NameValueData {

    private final String name;
    private final String value;

    public NameValueData(String name, String value) {

        this.name = name;
        this.value = value;

    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof NameValueData) {
            NameValueData data = (NameValueData) o;
            if (Objects.equals(name, data.name) && Objects.equals(value, data.value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {return RecordHelper.hash(this.name, this.value);}

    public String name() {
        return name;
    }

    @Override
    public final String toString() {
        // For example, name "a" and value "b" give NameValueData[name=a, value=b].
        return RecordHelper.toStringOf(new Object[]{name, value}, NameValueData.class, "name;value");
    }

    public String value() {
        return value;
    }
}
