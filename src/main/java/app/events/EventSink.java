package app.events;

/**
 * Receiver of tracked events, taken by one PerfMetricsTracker constructor.
 */
public interface EventSink {
}
