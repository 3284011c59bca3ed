// Stand-in for Firebase Performance Monitoring (not served by the registries here): a trace keeps
// its counts and its duration, and logs them when it stops instead of uploading them.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import sr.pago.sdk.utils.Logger;

public class Trace {

  private static final String TAG = "Trace";

  private final String name;
  private final Map<String, Long> counts = new HashMap<>();
  private long startNanos;

  public Trace(String name) {
    this.name = name;
  }

  public void start() {
    startNanos = System.nanoTime();
  }

  public void stop() {
    long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    Logger.logDebug(TAG, name + ": " + millis + " ms, " + counts);
  }

  public void incrementMetric(String metricName, long incrementBy) {
    Long count = counts.get(metricName);
    counts.put(metricName, (count == null ? 0 : count) + incrementBy);
  }
}
