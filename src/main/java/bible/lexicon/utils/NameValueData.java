/*
 * Immutable pair of a name string and a value string.
 */
package bible.lexicon.utils;

public record NameValueData(String name, String value) {
}
