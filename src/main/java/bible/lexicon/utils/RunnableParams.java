/*
 * A Runnable that carries one public params object for an overriding run to read; the no-argument
 * constructor leaves it null.
 */
package bible.lexicon.utils;

/**
 * A "Params" to the Runnable interface.
 */
public class RunnableParams implements Runnable {

    public Object params;

    public RunnableParams() {
        this(null);
    }

    /**
     * params is carried for run to read. The default run does nothing, so callers override it.
     */
    public RunnableParams(Object params) {
        this.params = params;
    }

    @Override
    public void run() {}
}
