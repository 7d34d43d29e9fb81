/*
 * Declares a public class with no fields, methods or constructors of its own.
 */
package bible.lexicon.debug;

public class Errors {

}
