/*
 * A TimerTask that can carry one arbitrary object in params for subclasses to read; run does
 * nothing.
 */
package bible.lexicon.utils;

import java.util.TimerTask;

/**
 * A "Params" to the TimerTask class.
 */
public class TimerTaskParams extends TimerTask {

    public Object params;

    public TimerTaskParams() {
        this(null);
    }

    public TimerTaskParams(Object params) {
        this.params = params;
    }

    @Override
    public void run() {}
}
