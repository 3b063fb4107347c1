/*
 * Stopwatch that keeps one start timestamp in epoch milliseconds; the timestamp is set at
 * construction, from a Calendar or from the clock, and is read as elapsed time since then.
 */
package de.zalvidor.universe2goEN.tools;

import java.util.Calendar;

/**
 * A little tool for measuring Time in the app
 */
@SuppressWarnings("ALL")
public class TimeHelper {
    private long startTimeStamp;

    public TimeHelper() {
        startTimeStamp = System.currentTimeMillis();
    }

    /**
     * A future date makes the elapsed values negative until the clock passes it.
     */
    public void setTimeStamp(Calendar date) {
        startTimeStamp = date.getTimeInMillis();
    }

    public void setTimeStamp() {
        startTimeStamp = System.currentTimeMillis();
    }

    /**
     * Reads the clock once, so with update true the returned span and the new start share one
     * instant, and consecutive calls measure back-to-back intervals with no gap.
     */
    public long getMillisSinceLastTimeStamp(boolean update) {
        long currentTimeStamp = System.currentTimeMillis();
        long timeDifMSec = currentTimeStamp - startTimeStamp;
        if (update) {
            startTimeStamp = currentTimeStamp;
        }
        return timeDifMSec;
    }

    public long getMillisSinceLastTimeStamp() {
        long currentTimeStamp = System.currentTimeMillis();
        return currentTimeStamp - startTimeStamp;
    }
}
