package com.ellelia.opentelemetry;

/**
 * Set of span actions that can arrive to the Jtest Extension for OpenTelemetry
 * during jtest coverage run
 */
public enum SpanActions {
   /**
    * Selects whether registerSpanAction increments or decrements a thread's open-span count.
    */
   SPAN_STARTED, SPAN_FINISHED;
}
