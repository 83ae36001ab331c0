/*
 * Offers a static report method taking string keys mapped to integer metrics.
 */
package app.diagnostics;

import java.util.Map;

public class MetricSink {

    public static void report(Map<String, Integer> eventMetricMap) {
    }

}
