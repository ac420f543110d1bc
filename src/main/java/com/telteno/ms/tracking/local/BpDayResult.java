/*
 * Mutable holder filled by LocalStatsManager, where every recorded block also adds a warning, so
 * warningCount includes the blocks.
 */
package com.telteno.ms.tracking.local;

/**
 * One day of browsing-protection statistics: harmful pages detected (warned about or blocked) and
 * pages blocked.
 */
public class BpDayResult {
    public int warningCount;
    public int blockCount;
}
