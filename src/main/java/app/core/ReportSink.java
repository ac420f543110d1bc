/*
 * Contract for a sink that records timestamped events, clears and flushes.
 */
package app.core;

interface ReportSink {
    ByteString getReportWriter();

    void logEvent(long eventTime, String eventMsg);

    void clear();

    void flush();
}
