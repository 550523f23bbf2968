/*
 * Thread factory whose counter is shared by every thread it creates, so names never repeat within
 * one factory.
 */
package org.springframework.tsf.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 创建名为 {@code <name>-<n>} 的线程，n 从 1 开始
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;

    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet makes the first name end in -1, as in worker-1, and keeps names unique
        // under concurrent calls.
        return new Thread(runnable, name + "-" + count.incrementAndGet());
    }
}
