/*
 * Mutable holder that LocalStatsManager fills from stored counts; a day without data gives zeros.
 */
package com.telteno.ms.tracking.local;

/**
 * One day of anti-virus statistics: scans run, threats found and threats removed.
 */
public class AvDayResult {
    public int scanCount;
    public int threatCount;
    public int removedCount;
}
