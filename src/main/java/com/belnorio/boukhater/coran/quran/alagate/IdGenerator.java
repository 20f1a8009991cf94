package com.belnorio.boukhater.coran.quran.alagate;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique in the process, e.g. the request codes of PendingIntents.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int nextId()
    {
        // The first id is 1. The ids wrap to negative after Integer.MAX_VALUE calls.
        return lastId.incrementAndGet();
    }
}
