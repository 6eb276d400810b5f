package com.ixrotia.aspects.metrics;

public interface MetricsService {

    /**
     * In AMetricsService this marks meters only and leaves counters untouched.
     */
    void count(int count, String... name);

    // record how long something took (milliseconds)
    void timing(long time, String... name);

    // record that something is happening
    void event(String... name);

    // count this event
    void event(int count, String[] metricNames);
}
