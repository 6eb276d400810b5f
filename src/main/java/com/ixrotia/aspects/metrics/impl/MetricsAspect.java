/*
 * Wraps every public method carrying @Metrics, counting calls, errors and elapsed time under one
 * name through the optional MetricsService; with no service bean it simply runs the method.
 */
package com.ixrotia.aspects.metrics.impl;

import com.ixrotia.aspects.metrics.MetricsService;
import com.ixrotia.aspects.metrics.annotations.Metrics;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class MetricsAspect {

	private static Log log = LogFactory.getLog(MetricsAspect.class);

	/**
	 * Not required, so the aspect loads even when no MetricsService bean exists; every report is
	 * then skipped.
	 */
	@Autowired(required = false)
	private MetricsService metricsService;

	@Pointcut(value = "execution(public * * (..))")
	private void anyPublicMethod() {
	}

	@PostConstruct
	public void init() {
		if (log.isDebugEnabled()) {
			log.debug(" ================================================== ");
			log.debug(" == ");
			log.debug(" == metrics aspect instantiated");
			log.debug(" == ");
			log.debug(" ================================================== ");
		}
	}

	@Around("anyPublicMethod() && " + "@annotation(metrics)")
	public Object all(ProceedingJoinPoint proceedingJoinPoint,
			Metrics metrics) throws Throwable {

		if (log.isDebugEnabled())
			log.debug("metrics aspect invoked: " + proceedingJoinPoint.getSignature());

		String name = metrics.value();

		// With the default value the name becomes the declaring class plus method, e.g.
		// "com.x.Foo.bar"; resolve then expands the timing name to ".com", ".com.x", ".com.x.Foo",
		// ".com.x.Foo.bar".
		if (name.equals(Metrics.USE_CLASS_AND_METHOD)) {
			Signature signature = proceedingJoinPoint.getSignature();
			name = signature.getDeclaringTypeName() + "." + signature.getName();
		}

		long time = System.currentTimeMillis();

		try {
			if (metrics.count() && metricsService != null) {
				// The colon makes the name a section, so "com.x.Foo.bar:total" resolves to just
				// ".com.x.Foo.bar" and ".com.x.Foo.bar.total".
				metricsService.event(name + ":total");

				if (log.isDebugEnabled())
					log.debug("metrics aspect invoked: event " + name);
			}

			return proceedingJoinPoint.proceed();

		} catch (Throwable e) {

			if (metrics.error() && metricsService != null) {
				// Counted for any Throwable from the method, which is then rethrown unchanged so
				// callers see the same exception.
				metricsService.event(name + ":error");

				if (log.isDebugEnabled())
					log.debug("metrics aspect invoked: error " + name);
			}

			throw e;
		} finally {

			// time after the invocation, also when it failed
			if (metrics.time() && metricsService != null) {
				// Runs after success and failure alike, measuring wall-clock milliseconds from
				// before the count call.
				metricsService.timing(System.currentTimeMillis() - time, name);
				if (log.isDebugEnabled())
					log.debug("metrics aspect invoked: time " + name);
			}
		}

	}

	public MetricsService getMetricsService() {
		return metricsService;
	}

	public void setMetricsService(MetricsService metricsService) {
		this.metricsService = metricsService;
	}

}
