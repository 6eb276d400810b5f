/*
 * Static timing helpers with per-thread start times: start stores the current time in this
 * thread's MetricsHolder, and end reports the elapsed milliseconds to a MetricsService as a timing
 * under the same name.
 */
package com.ixrotia.aspects.metrics.impl;

import com.ixrotia.aspects.metrics.MetricsService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetricUtil {
    private static Log log = LogFactory.getLog(MetricUtil.class);

    private static ThreadLocal<MetricsHolder> holder = new ThreadLocal<MetricsHolder>();

    private static MetricsHolder get() {
        MetricsHolder m = holder.get();
        if (m == null) {
            m = new MetricsHolder();
            holder.set(m);
        }
        return m;
    }

    /**
     * Removes this thread's holder, dropping all of its recorded start times.
     */
    public static void clear() {
        holder.remove();
    }

    public static void start(String name) {
        get().start(name);
    }

    public static void end(String name, MetricsService service) {
        long time = get().stop(name);

        // No start on this thread gives -1 and nothing is reported; the start entry is kept, so a
        // later end measures from the same start.
        if (time < 0)
            return;

        if (service != null)
            service.timing(time, name);
    }

    public static void count(String name, MetricsService service) {
        if (service != null)
            service.event(name);
        else
            log.debug("event: " + name);
    }
}
