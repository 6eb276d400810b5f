/*
 * Tests MetricUtil's start/end pairing, which times a named step on one thread and records it
 * through the given service, and checks the calls that must record nothing.
 */
package com.ixrotia.aspects.metrics.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.Timer;

import org.junit.jupiter.api.Test;

class MetricUtilTest {

    private final AMetricsService service = new AMetricsService();

    @Test
    void startAndEndOnOneThreadRecordATiming() throws Exception {
        MetricUtil.start("util.step");
        Thread.sleep(20);
        MetricUtil.end("util.step", service);

        Timer timer = service.getRegistry().timer(".util.step.timer");
        assertEquals(1, timer.getCount());
        // The 20 ms sleep makes the recorded maximum at least 20,000,000 ns.
        assertTrue(timer.getSnapshot().getMax() >= 20_000_000);
    }

    @Test
    void endWithoutStartOrCountWithoutServiceRecordsNothing() {
        MetricUtil.end("util.never", service);
        MetricUtil.count("util.never", null);

        assertTrue(service.getRegistry().getMetrics().isEmpty());
    }
}
