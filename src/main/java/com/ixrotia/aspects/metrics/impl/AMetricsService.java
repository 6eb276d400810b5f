/*
 * Keeps Dropwizard counters, timers and meters in one registry per instance and updates them under
 * expanded names. Each call first expands its names through resolve into a list of dotted
 * prefixes, then fetches or creates one metric per prefix with a type suffix, so a single event
 * updates every level of the name hierarchy. Subclasses reach the registry through getRegistry to
 * attach a reporter after init has registered every MetricSet bean from the context.
 */
package com.ixrotia.aspects.metrics.impl;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Timer;
import com.ixrotia.aspects.metrics.MetricsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class AMetricsService implements MetricsService {

    private static Log log = LogFactory.getLog(AMetricsService.class);
    private boolean noop = false;

    /**
     * The maps below cache metrics by full registry name; the registry's own get-or-create calls
     * return the same instance for a name, so a race between get and put still ends with one
     * metric per name.
     */
    private MetricRegistry mr = new MetricRegistry();
    private Map<String, Counter> counters = new ConcurrentHashMap<String, Counter>();
    private Map<String, Timer> timers = new ConcurrentHashMap<String, Timer>();
    private Map<String, Meter> meters = new ConcurrentHashMap<String, Meter>();

    /**
     * Static, so expansions are shared by every instance; keyed by the raw name exactly as passed
     * in.
     */
    private static Map<String, List<String>> resolved = new ConcurrentHashMap<String, List<String>>();

    @Autowired
    private ApplicationContext ctx;

    @PostConstruct
    public void init() {

        log.debug("initializing metric sets:");

        for (MetricSet ms : ctx.getBeansOfType(MetricSet.class).values()) {
            log.debug("initializing metric sets: " + ms.getClass() + " ... ");
            this.getRegistry().registerAll(ms);
            log.debug("initializing metric sets: " + ms.getClass() + " ... registered!");
        }
    }

    protected MetricRegistry getRegistry() {
        return mr;
    }

    /**
     * ability to specify <Section>:<Name>.<Name>
     *
     * this gets resolved to every prefix of the dotted name
     *
     * .<Section>.<Name>, .<Section>.<Name>.<Name>
     *
     * to allow for hiearchical reporters
     *
     * @param names
     * @return
     */
    public static List<String> resolve(String... names) {
        List<String> out = new ArrayList<String>();

        for (String name : names) {

            // Computed lists are cached, so each distinct name is split only once; two threads may
            // both compute it, producing equal lists.
            List<String> x = resolved.get(name);
            if (x == null) {

                x = new ArrayList<String>();

                String[] sections = name.split(":");

                StringBuffer sb = new StringBuffer();

                String split;

                // Example: "web:api.users" gives section ".web" and then ".web.api",
                // ".web.api.users"; "api.users" with no colon gives ".api", ".api.users". Lists
                // from several arguments are concatenated in order, and more than one colon
                // throws.
                if (sections.length == 1) {

                    split = sections[0];

                } else if (sections.length == 2) {

                    sb.append('.').append(sections[0]);
                    split = sections[1];

                } else {
                    throw new RuntimeException("wrong sectioning!");
                }

                // Each dotted segment extends the buffer and records the result, so the list holds
                // every prefix from shortest to longest.
                for (String s : split.split("\\.")) {
                    sb.append("." + s);
                    x.add(sb.toString());
                }

                resolved.put(name, x);
            }

            out.addAll(x);
        }

        return out;
    }

    private List<Counter> getCounter(String... n) {

        List<Counter> out = new ArrayList<Counter>();

        for (String na : resolve(n)) {

            // The suffix separates counters from timers and meters under the same prefix, e.g.
            // ".web.api.counter".
            na += ".counter";

            Counter c = counters.get(na);

            if (c == null) {
                c = mr.counter(na);
                counters.put(na, c);
            }

            out.add(c);
        }

        return out;
    }

    private List<Timer> getTimer(String... n) {

        List<Timer> out = new ArrayList<Timer>();

        for (String na : resolve(n)) {

            na += ".timer";

            Timer c = timers.get(na);

            if (c == null) {
                c = mr.timer(na);
                timers.put(na, c);
            }

            out.add(c);
        }

        return out;
    }

    private List<Meter> getMeter(String... n) {

        List<Meter> out = new ArrayList<Meter>();

        for (String na : resolve(n)) {

            na += ".meter";

            Meter c = meters.get(na);

            if (c == null) {
                c = mr.meter(na);
                meters.put(na, c);
            }

            out.add(c);
        }

        return out;
    }

    @Override
    public void timing(long time, String... n) {

        if (!noop) {
            for (Timer c : getTimer(n))
                c.update(time, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void event(int count, String... n) {
        if (!noop) {
            for (Counter c : getCounter(n))
                c.inc(count);

            for (Meter m : getMeter(n)) {
                m.mark(count);
            }
        }
    }

    @Override
    public void count(int count, String... n) {
        if (!noop) {

            for (Meter m : getMeter(n)) {
                m.mark(count);
            }
        }
    }

    @Override
    public void event(String... n) {

        if (this.log.isDebugEnabled())
            this.log.debug("event: " + Arrays.toString(n));

        if (!noop) {
            for (Counter c : getCounter(n))
                c.inc();

            for (Meter m : getMeter(n))
                m.mark();
        }
    }

}
