/*
 * Tests how the reporter-backed services are chosen and run: the static factory's choice of type,
 * console-style reporters writing to System.out, and the Graphite reporter sending to a local
 * socket or coping with a bad port. Graphite contexts come from graphiteContext, which supplies
 * the reporter properties and the Answer gauge before refresh.
 */
package com.ixrotia.aspects.metrics.impl;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrotia.aspects.metrics.MetricsConfig;
import com.ixrotia.aspects.metrics.MetricsService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class ReporterServicesTest {

    @Test
    void onlyExactlyGraphiteSelectsTheGraphiteReporter() {
        assertInstanceOf(GraphiteReporterMetricsService.class, MetricsConfig.metricsService("graphite"));
        // The match is case-sensitive, so both a different case and null fall back to the console
        // reporter.
        assertInstanceOf(ConsoleReporterMetricsService.class, MetricsConfig.metricsService("Graphite"));
        assertInstanceOf(ConsoleReporterMetricsService.class, MetricsConfig.metricsService(null));
    }

    @ParameterizedTest
    @ValueSource(classes = { ConsoleReporterMetricsService.class, Log4jReporterMetricsService.class })
    void consoleReportReachesSystemOut(Class<? extends AMetricsService> type) throws Exception {
        String expected = ".reported." + type.getSimpleName() + ".counter";
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is swapped for an autoflushing capture stream and restored in the
        // finally block, even if the context fails.
        System.setOut(new PrintStream(captured, true));
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            // the caller's own bean, its interval set before init
            ctx.registerBean(type, bd -> bd.getPropertyValues().add("interval", 1));
            ctx.refresh();
            ctx.getBean(type).event("reported." + type.getSimpleName());
            // Polls every 100 ms for at most 50 tries, about 5 s, which gives a 1-second interval
            // several chances to report the event's counter.
            for (int i = 0; i < 50 && !captured.toString().contains(expected); i++)
                Thread.sleep(100);
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains(expected), captured::toString);
    }

    @Test
    void graphiteReceivesInitsFirstReport() throws Exception {
        // Port 0 lets the system pick a free loopback port. Resources close in reverse order, so
        // the context shuts down before the server socket.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                AnnotationConfigApplicationContext ctx = graphiteContext(server.getLocalPort())) {
            assertInstanceOf(GraphiteReporterMetricsService.class, ctx.getBean(MetricsService.class));
            // The interval is 60 seconds, so a line that arrives within this 5-second timeout
            // shows a report is sent when the service starts.
            server.setSoTimeout(5000);
            try (Socket socket = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                // A Graphite plaintext line holds the name, the value and a timestamp, and the
                // configured prefix joins the gauge name with a dot.
                assertTrue(line.matches("testprefix\\.answer 42 \\d+"), line);
            }
        }
    }

    @Test
    void graphitePortOutOfRangeStillCreatesTheBean() {
        // 70000 is above the largest TCP port, 65535. The context is still expected to refresh and
        // hold the bean.
        try (AnnotationConfigApplicationContext ctx = graphiteContext(70000)) {
            assertInstanceOf(GraphiteReporterMetricsService.class, ctx.getBean(MetricsService.class));
        }
    }

    private static AnnotationConfigApplicationContext graphiteContext(int port) {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        // addFirst puts these properties ahead of every other property source.
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "metrics.reporter", "graphite",
                "metrics.graphiteHost", "127.0.0.1",
                "metrics.graphitePort", String.valueOf(port),
                "metrics.graphiteInterval", "60",
                "metrics.graphitePrefix", "testprefix")));
        ctx.scan("com.ixrotia.aspects.metrics");
        ctx.register(MetricsAspectTest.Answer.class);
        ctx.refresh();
        return ctx;
    }
}
