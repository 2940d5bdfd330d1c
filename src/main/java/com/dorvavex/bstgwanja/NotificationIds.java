package com.dorvavex.bstgwanja;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for notifications and pending intents, a new one each call.
 */
public final class NotificationIds {
    /**
     * Starts at 1000; atomic, so concurrent callers never get the same id.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
