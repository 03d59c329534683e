/*
 * Wraps a Firebase Performance Monitoring Trace so that callers can start and stop it and read or
 * write its string attributes and long metrics. Each method forwards one call to the held trace.
 * @Keep stops code shrinking from removing or renaming these methods, so they can still be found
 * by name.
 */
package com.ea.capitalgames.firebase.perf;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.firebase.perf.metrics.Trace;

import java.util.Map;

import org.json.JSONObject;

public class AndroidTraceWrapper
{
    final Trace trace;

    public AndroidTraceWrapper(final Trace trace)
    {
        this.trace = trace;
    }

    @Keep
    public void start()
    {
        trace.start();
    }

    @Keep
    public void stop()
    {
        trace.stop();
    }

    @Keep
    public void putAttribute(@NonNull String attribute, @NonNull String value)
    {
        trace.putAttribute(attribute, value);
    }

    @Keep
    public String getAttribute(@NonNull String attribute)
    {
        final String result = trace.getAttribute(attribute);
        // A missing attribute comes back as an empty string rather than null, so callers never
        // receive null.
        return result != null ? result : "";
    }

    @Keep
    public String getAttributes()
    {
        Map<String, String> attributes = trace.getAttributes();
        // The attribute map is returned as one JSON object string, for example {"level":"3"}; an
        // empty map gives {}.
        JSONObject object = new JSONObject(attributes);
        return object.toString();
    }

    @Keep
    public void removeAttribute(@NonNull String attribute)
    {
        trace.removeAttribute(attribute);
    }

    @Keep
    public void putMetric(@NonNull String metricName, long value)
    {
        trace.putMetric(metricName, value);
    }

    @Keep
    public void incrementMetric(@NonNull String metricName, long value)
    {
        trace.incrementMetric(metricName, value);
    }

    @Keep
    public long getLongMetric(@NonNull String metricName)
    {
        return trace.getLongMetric(metricName);
    }
}
