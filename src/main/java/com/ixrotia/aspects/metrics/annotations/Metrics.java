package com.ixrotia.aspects.metrics.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Metrics {

	/**
	 * Sentinel default for value(). When value() equals it, the aspect names metrics "<declaring
	 * class>.<method>", e.g. "com.x.Foo.bar".
	 */
	public static final String USE_CLASS_AND_METHOD = "__USE_CLASS_AND_METHOD__";

	String value() default USE_CLASS_AND_METHOD;

	/**
	 * if this method should be counted (total invocations)
	 *
	 */
	boolean count() default true;

	/**
	 * if this method should be timed (execution time)
	 *
	 */
	boolean time() default true;

	/**
	 * if this method should be counted (number of errors)
	 *
	 */
	boolean error() default true;
}
