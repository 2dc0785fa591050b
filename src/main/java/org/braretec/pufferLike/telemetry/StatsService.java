package org.braretec.pufferLike.telemetry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Named event counters; safe to update from any thread (packet listeners run off the main thread).
 */
public class StatsService {
    private final Map<String, LongAdder> counters = new ConcurrentHashMap<>();

    public void increment(String key) {
        counters.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    public long get(String key) {
        LongAdder counter = counters.get(key);
        return counter == null ? 0L : counter.sum();
    }
}
