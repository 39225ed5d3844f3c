package ch.ireport.app.utility;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A utility that helps to generate unique request codes for intents.
 */
public class RequestCodeUtility {

    /**
     * Process-wide. Starts at 0 and increases by one per call. It restarts at 0 when the process
     * restarts.
     */
    protected static final AtomicInteger counter = new AtomicInteger();

    public static int next() {
        return counter.getAndIncrement();
    }
}
