/*
 * Checks AndroidTraceWrapper around a real Firebase Trace under Robolectric. Attributes
 * round-trip, and a removed or absent attribute reads as an empty string rather than null. Metrics
 * add up, and getAttributes returns all attributes as one JSON object string.
 */
package com.ea.capitalgames.firebase.perf;

import static org.junit.Assert.*;

import com.google.firebase.perf.metrics.Trace;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidTraceWrapperTest {
    @Test
    public void traceKeepsAttributesAndMetrics() {
        AndroidTraceWrapper trace = new AndroidTraceWrapper(Trace.create("level_load"));
        trace.start();
        trace.putAttribute("level", "3");
        assertEquals("3", trace.getAttribute("level"));
        trace.removeAttribute("level");
        assertEquals("", trace.getAttribute("level"));
        trace.putMetric("assets", 10);
        trace.incrementMetric("assets", 5);
        // putMetric sets 10 and incrementMetric adds 5, so the metric reads 15.
        assertEquals(15, trace.getLongMetric("assets"));
        trace.stop();
    }

    @Test
    public void missingAttributeIsEmptyAndAllAreOneJsonObject() throws Exception {
        AndroidTraceWrapper trace = new AndroidTraceWrapper(Trace.create("shop_open"));
        assertEquals("", trace.getAttribute("missing"));
        trace.putAttribute("level", "3");
        trace.putAttribute("mode", "raid");
        // getAttributes returns JSON text, parsed here to count the keys: two puts give exactly
        // two entries.
        JSONObject attributes = new JSONObject(trace.getAttributes());
        assertEquals(2, attributes.length());
        assertEquals("3", attributes.getString("level"));
        assertEquals("raid", attributes.getString("mode"));
    }
}
