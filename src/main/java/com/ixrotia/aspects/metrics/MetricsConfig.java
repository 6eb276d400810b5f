/*
 * Builds the MetricsService bean that the metrics aspect receives, choosing the reporter
 * implementation from the metrics.reporter property, and turns on class-based AspectJ proxies so
 * that annotated methods are intercepted.
 */
package com.ixrotia.aspects.metrics;

import com.ixrotia.aspects.metrics.impl.ConsoleReporterMetricsService;
import com.ixrotia.aspects.metrics.impl.GraphiteReporterMetricsService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Order(Ordered.LOWEST_PRECEDENCE)
public class MetricsConfig {

    private static Log log = LogFactory.getLog(MetricsConfig.class);

    public MetricsConfig() {
    }

    @Bean
    public static MetricsService metricsService(@Value("${metrics.reporter}") String reporter) {
        log.info(" ============================================= ");
        log.info(" ==");
        log.info(" ==  creating metrics service: " + reporter);
        log.info(" ==");
        log.info(" ============================================= ");

        if (reporter == null || reporter.compareTo("graphite") != 0)
            return new ConsoleReporterMetricsService();
        else
            return new GraphiteReporterMetricsService();
    }
}
