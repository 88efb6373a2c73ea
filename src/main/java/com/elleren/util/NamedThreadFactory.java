package com.elleren.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes "Background-<n>", so the background executor's threads can be told
 * apart in logs and traces.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "Background-" + count.getAndIncrement());
    }
}
