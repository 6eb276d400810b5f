package com.ixrotia.aspects.example;

import com.ixrotia.aspects.metrics.MetricsService;
import com.ixrotia.aspects.metrics.annotations.Metrics;
import com.ixrotia.aspects.metrics.impl.MetricUtil;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The caller's part: a context that scans the library, one bean of its own with @Metrics methods,
 * a step timed by hand, and a wait for one report. Run as the README says.
 */
public class MetricsExample {

    @Component
    public static class Greeter {

        @Metrics
        public String greet(String name) {
            return "hello " + name;
        }

        @Metrics("example.greeter.refuse")
        public void refuse() {
            throw new IllegalStateException("refused");
        }
    }

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.scan("com.ixrotia.aspects.metrics");
        ctx.register(Greeter.class);
        ctx.refresh();

        Greeter greeter = ctx.getBean(Greeter.class);
        for (int i = 0; i < 3; i++)
            System.out.println(greeter.greet("caller " + i));
        try {
            greeter.refuse();
        } catch (IllegalStateException e) {
            System.out.println("caught: " + e.getMessage());
        }

        MetricUtil.start("example.step");
        Thread.sleep(50);
        MetricUtil.end("example.step", ctx.getBean(MetricsService.class));

        // one report: the Graphite interval, or the console reporter's 60 seconds
        int seconds = ctx.getEnvironment().getProperty("metrics.graphiteInterval", Integer.class, 60);
        System.out.println("waiting " + (seconds + 1) + " s for a report ...");
        Thread.sleep((seconds + 1) * 1000L);
        ctx.close();
    }
}
