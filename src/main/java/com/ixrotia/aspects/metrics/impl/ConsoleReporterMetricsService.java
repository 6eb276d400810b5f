/*
 * Adds a console reporter on top of the inherited metrics store, printing every metric with rates
 * per second and durations in milliseconds.
 */
package com.ixrotia.aspects.metrics.impl;

import com.codahale.metrics.ConsoleReporter;
import com.codahale.metrics.MetricFilter;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsoleReporterMetricsService extends AMetricsService {

	private static Log log = LogFactory.getLog(ConsoleReporterMetricsService.class);

	private ConsoleReporter cr;

	private int interval = 60;

	public ConsoleReporterMetricsService() {

	}

	@Override
	public void init() {

		super.init();

		cr = ConsoleReporter.forRegistry(this.getRegistry())
				.convertRatesTo(TimeUnit.SECONDS)
				.convertDurationsTo(TimeUnit.MILLISECONDS)
				.filter(MetricFilter.ALL).build();

		// Starts background reports every interval seconds, 60 unless setInterval was called
		// before init; changing interval later does not affect the running reporter.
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
