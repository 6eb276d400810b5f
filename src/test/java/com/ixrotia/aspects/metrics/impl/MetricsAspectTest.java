/*
 * Integration tests for the @Metrics aspect. Each test builds a fresh Spring context from a scan
 * of the library package plus two beans, calls annotated methods on the Metered bean the context
 * hands out, and checks the counters, timers and gauges in the service bean's registry. The
 * context is closed after each test, so metrics never carry over from one test to the next.
 */
package com.ixrotia.aspects.metrics.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.ixrotia.aspects.metrics.MetricsService;
import com.ixrotia.aspects.metrics.annotations.Metrics;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The library as a caller's context joins it: a scan of com.ixrotia.aspects.metrics and a bean
 * with @Metrics methods.
 */
class MetricsAspectTest {

    public static class Metered {
        /**
         * A single shared instance lets the tests use assertSame to check that the aspect rethrows
         * the method's own exception rather than a wrapped copy.
         */
        static final IllegalStateException FAILURE = new IllegalStateException("metered failure");

        @Metrics
        public void ok() {
        }

        @Metrics
        public void fail() {
            throw FAILURE;
        }

        @Metrics(count = false)
        public void noCount() {
        }

        @Metrics(time = false)
        public void noTime() {
        }

        @Metrics(error = false)
        public void noError() {
            throw FAILURE;
        }

        @Metrics("custom.name")
        public void custom() {
        }
    }

    /**
     * A MetricSet bean whose gauge is expected in the registry under its bare name "answer" once
     * the context starts. ReporterServicesTest reuses it as a known value to report.
     */
    public static class Answer implements MetricSet {
        @Override
        public Map<String, Metric> getMetrics() {
            return Map.of("answer", (Gauge<Integer>) () -> 42);
        }
    }

    /**
     * Default metric names start with a dot and the full class name, and the method name follows
     * the final dot.
     */
    private static final String PREFIX = "." + Metered.class.getName() + ".";

    private AnnotationConfigApplicationContext ctx;
    private Metered metered;
    private MetricRegistry registry;

    @BeforeEach
    void start() {
        ctx = new AnnotationConfigApplicationContext();
        ctx.scan("com.ixrotia.aspects.metrics");
        ctx.register(Metered.class, Answer.class);
        ctx.refresh();
        metered = ctx.getBean(Metered.class);
        registry = ((AMetricsService) ctx.getBean(MetricsService.class)).getRegistry();
    }

    @AfterEach
    void stop() {
        ctx.close();
    }

    @Test
    void callsErrorsAndTimeLandInTheRegistry() {
        metered.ok();
        metered.ok();
        assertSame(Metered.FAILURE, assertThrows(IllegalStateException.class, metered::fail));

        assertEquals(2, registry.counter(PREFIX + "ok.total.counter").getCount());
        assertEquals(1, registry.counter(PREFIX + "fail.total.counter").getCount());
        assertEquals(1, registry.counter(PREFIX + "fail.error.counter").getCount());
        // An error counter is expected only for a method whose call has thrown.
        assertFalse(registry.getCounters().containsKey(PREFIX + "ok.error.counter"));
        assertEquals(2, registry.timer(PREFIX + "ok.timer").getCount());
        assertEquals(1, registry.timer(PREFIX + "fail.timer").getCount());
        // Every timed call is also recorded under each shorter prefix of its name, so the top
        // ".com" timer sees both ok calls and the fail call: 2 + 1 = 3.
        assertEquals(3, registry.timer(".com.timer").getCount());
    }

    @Test
    void flagsLeaveTheirMetricsOutAndValueNamesThem() {
        metered.noCount();
        metered.noTime();
        assertSame(Metered.FAILURE, assertThrows(IllegalStateException.class, metered::noError));
        metered.custom();

        Map<String, ?> counters = registry.getCounters();
        Map<String, ?> timers = registry.getTimers();
        assertFalse(counters.containsKey(PREFIX + "noCount.total.counter"));
        assertTrue(timers.containsKey(PREFIX + "noCount.timer"));
        assertTrue(counters.containsKey(PREFIX + "noTime.total.counter"));
        assertFalse(timers.containsKey(PREFIX + "noTime.timer"));
        assertTrue(counters.containsKey(PREFIX + "noError.total.counter"));
        assertFalse(counters.containsKey(PREFIX + "noError.error.counter"));
        assertTrue(timers.containsKey(PREFIX + "noError.timer"));
        // With a value, the counter takes that name in place of the class and method, and timers
        // are kept under each prefix of it.
        assertEquals(1, registry.counter(".custom.name.total.counter").getCount());
        assertEquals(1, registry.timer(".custom.timer").getCount());
        assertEquals(1, registry.timer(".custom.name.timer").getCount());
    }

    @Test
    void metricSetBeansAreRegisteredAtInit() {
        assertEquals(42, registry.getGauges().get("answer").getValue());
    }
}
