/*
 * Same behaviour as the console variant: on init it registers MetricSet beans, then builds a
 * ConsoleReporter over the registry with rates per second and durations in milliseconds and starts
 * it on a fixed schedule.
 */
package com.ixrotia.aspects.metrics.impl;

import com.codahale.metrics.ConsoleReporter;
import com.codahale.metrics.MetricFilter;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Log4jReporterMetricsService extends AMetricsService {

    private static Log log = LogFactory.getLog(Log4jReporterMetricsService.class);

    private ConsoleReporter cr;

    /**
     * Seconds between reports; read once in init, so it must be set before init runs to take
     * effect.
     */
    private int interval = 60;

    public Log4jReporterMetricsService() {

    }

    @Override
    public void init() {

        super.init();

        // Prints every metric, as MetricFilter.ALL passes all names.
        cr = ConsoleReporter.forRegistry(this.getRegistry())
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .filter(MetricFilter.ALL).build();

        cr.start(interval, TimeUnit.SECONDS);

        log.info(" =================================================================== ");
        log.info(" ==  ");
        log.info(" ==  CONSOLE REPORTER STARTED");
        log.info(" ==  ");
        log.info(" =================================================================== ");
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

}
