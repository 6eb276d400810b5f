/*
 * Unit tests for AMetricsService used without Spring. Each test calls one recording method on a
 * fresh service and reads the result back from that service's registry, checking the metric for
 * every name prefix and the suffix (counter, meter or timer) that the method writes.
 */
package com.ixrotia.aspects.metrics.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codahale.metrics.MetricRegistry;

import java.util.List;

import org.junit.jupiter.api.Test;

class AMetricsServiceTest {

    private final AMetricsService service = new AMetricsService();
    private final MetricRegistry registry = service.getRegistry();

    @Test
    void resolveGivesEveryDottedPrefix() {
        // Each dot-separated prefix gets a leading dot, and the colon in the second name splits
        // like a dot. A name with two colons is expected to throw.
        assertEquals(List.of(".svc", ".svc.call", ".app.svc", ".app.svc.call"),
                AMetricsService.resolve("svc.call", "app:svc.call"));
        assertThrows(RuntimeException.class, () -> AMetricsService.resolve("a:b:c"));
    }

    @Test
    void eventRaisesCountersAndMeters() {
        service.event("ev.one");
        service.event(3, new String[] { "ev.one" });

        // The single-name call adds 1 and the counted call adds 3, giving 4 on both the parent
        // ".ev" prefix and the full name.
        assertEquals(4, registry.counter(".ev.counter").getCount());
        assertEquals(4, registry.counter(".ev.one.counter").getCount());
        assertEquals(4, registry.meter(".ev.one.meter").getCount());
    }

    @Test
    void countMarksMetersOnly() {
        service.count(5, "cnt.one");

        assertEquals(5, registry.meter(".cnt.meter").getCount());
        assertEquals(5, registry.meter(".cnt.one.meter").getCount());
        assertFalse(registry.getCounters().containsKey(".cnt.one.counter"));
    }

    @Test
    void timingRecordsMilliseconds() {
        service.timing(7, "tm.one");

        assertEquals(1, registry.timer(".tm.timer").getCount());
        // Timers keep nanoseconds, so 7 ms reads back as 7,000,000.
        assertEquals(7_000_000, registry.timer(".tm.one.timer").getSnapshot().getMax());
    }
}
