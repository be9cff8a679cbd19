/*
 * Supplies increasing int request codes from one process-wide atomic counter, so callers on
 * different threads never get the same value.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one different. The count starts from the
 * clock so that codes differ from those of an earlier run still held by the system.
 */
final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    static int next()
    {
        return last.incrementAndGet();
    }
}
