/*
 * Publishes the inherited metrics store to a Graphite server. init registers MetricSet beans
 * through super.init, resolves the metric prefix, then builds a reporter to the configured host
 * and port, starts it on a fixed interval and sends one report at once. On success it returns
 * early; a null host or any exception while building or starting falls through to an error log,
 * leaving metrics collected but not published.
 */
package com.ixrotia.aspects.metrics.impl;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;

public class GraphiteReporterMetricsService extends AMetricsService {

    private static Log log = LogFactory.getLog(GraphiteReporterMetricsService.class);

    @Value("${metrics.graphiteHost}")
    private String graphiteHost;

    @Value("${metrics.graphitePort}")
    private int graphitePort;

    @Value("${metrics.graphiteInterval}")
    private int graphiteInterval;

    /**
     * Defaults to the marker "__USE_HOSTNAME" when the property is absent, which init swaps for
     * the local host name.
     */
    @Value("${metrics.graphitePrefix:__USE_HOSTNAME}")
    private String prefix;

    public GraphiteReporterMetricsService() {
    }

    @Override
    @PostConstruct
    public void init() {

        log.info("initializing graphite service ... ");

        super.init();

        log.info("initializing graphite service ... host: " + graphiteHost);

        // A null host skips all setup and goes straight to the error log below.
        if (graphiteHost != null) {

            GraphiteReporter reporter = null;

            // Only the exact marker is replaced; an explicit prefix is used as given. If the host
            // name lookup fails the prefix becomes "[unknown_host]" so reporting can still go
            // ahead.
            if (prefix != null && prefix.compareTo("__USE_HOSTNAME") == 0) {
                try {
                    prefix = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                    prefix = "[unknown_host]"; //unable to resolve
                }
            }

            try {
                log.info(" ####################################################################################### ");
                log.info(" ### ");
                log.info(" ### GRAPHITE REPORTER INITIALIZING: ");
                log.info(" ### ");
                log.info(" ### HOST IS    : " + graphiteHost);
                log.info(" ### PORT IS    : " + graphitePort);
                log.info(" ### INTERVAL   : " + graphiteInterval);
                log.info(" ### PREFIX     : " + prefix);
                log.info(" ### ");
                log.info(" ### ");
                log.info(" ####################################################################################### ");

                // The address is built from the host name as given, and InetSocketAddress tries to
                // resolve it at construction.
                Graphite graphite = new Graphite(new InetSocketAddress(graphiteHost, getGraphitePort()));

                reporter = GraphiteReporter.forRegistry(this.getRegistry())
                        .convertRatesTo(TimeUnit.SECONDS)
                        .convertDurationsTo(TimeUnit.MILLISECONDS)
                        .filter(MetricFilter.ALL)
                        .prefixedWith(prefix)
                        .build(graphite);

                reporter.start(graphiteInterval, TimeUnit.SECONDS);

                // Sends one report at once instead of waiting for the first interval.
                reporter.report();

                log.info(" ####################################################################################### ");
                log.info(" ### ");
                log.info(" ### GRAPHITE REPORTER REPORTING TO: " + graphiteHost + " / " + new InetSocketAddress(graphiteHost, getGraphitePort()) + " every " + graphiteInterval + " seconds");
                log.info(" ### ");
                log.info(" ####################################################################################### ");


                // Returning here is the only way to skip the error log at the end of init.
                return;
            } catch (Exception e) {
                log.error(" ####################################################################################### ");
                log.error(" ### ");
                log.error(" ### GRAPHITE REPORTER FAILED TO REPORT, STOPPING AND CLOSING REPROTER", e);
                log.error(" ### ");
                log.error(" ####################################################################################### ");

                // Stop and close each sit in their own try with ignored errors, so a reporter that
                // was never built (null) or fails to shut down does not block the other call or
                // escape init.
                try {
                    reporter.stop();
                } catch (Exception e2) {
                }
                try {
                    reporter.close();
                } catch (Exception e2) {
                }
            }
        }

        // Reached when the host is null or setup threw; init still completes normally, so the
        // application starts without Graphite reporting.
        log.error(" ####################################################################################### ");
        log.error(" ### ");
        log.error(" ### ATTENTION! ERROR! ALARM! FIRE! CATASTROPHE! ");
        log.error(" ### ");
        log.error(" ### ... failed to start Graphite Reporter. I am sad now. (graphite host is: " + graphiteHost + ")");
        log.error(" ### ");
        log.error(" ### ");
        log.error(" ####################################################################################### ");

    }

    public String getGraphiteHost() {
        return graphiteHost;
    }

    public void setGraphiteHost(String graphiteHost) {
        this.graphiteHost = graphiteHost;
    }

    public int getGraphitePort() {
        return graphitePort;
    }

    public void setGraphitePort(int graphitePort) {
        this.graphitePort = graphitePort;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The interval accessors read and write graphiteInterval, which init uses once when starting
     * the reporter.
     */
    public int getInterval() {
        return graphiteInterval;
    }

    public void setInterval(int interval) {
        this.graphiteInterval = interval;
    }

}
