/*
 * Wraps the default executor thread factory and prefixes each thread's name, so prefix "upload"
 * turns "pool-1-thread-2" into "upload pool-1-thread-2".
 */
package com.amazon.adrive.client.sync.worker;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private final String prefix;
    private final ThreadFactory innerFactory;

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
        this.innerFactory = Executors.defaultThreadFactory();
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = innerFactory.newThread(r);
        t.setName(prefix + " " + t.getName());
        return t;
    }
}
