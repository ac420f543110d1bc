/*
 * Turns a scan result into a cached verdict record with a score, an absolute expiry time in epoch
 * milliseconds and the fixed type 2, keeping the id only when it is hexadecimal.
 */
package app.core;

public final class CachedVerdict {
    public String hexId;
    public final long expiresAt;
    public final int score;
    public final String label;
    public final int type;
    public final String extra;

    public static CachedVerdict create(String str, int i, ScannerService.ScanResult scanResult, String str2) {
        int i2 = 0;
        // CLEAN scores 0, INFECTED 99 and INFECTED_PUA 50; every other result, null included,
        // scores 150. With i = 60 the entry expires 60 000 ms after the current time.
        if (scanResult == ScannerService.ScanResult.CLEAN) {
            i2 = 0;
        } else if (scanResult == ScannerService.ScanResult.INFECTED) {
            i2 = 99;
        } else if (scanResult == ScannerService.ScanResult.INFECTED_PUA) {
            i2 = 50;
        } else {
            i2 = 150;
        }
        return new CachedVerdict(str, System.currentTimeMillis() + i * 1000L, i2, str2, 2, null);
    }

    public CachedVerdict(String str, long j, int i, String str2, int i2, String str3) {
        // The pattern needs at least one hex digit, so an empty id also ends up as "".
        if (str.matches("[\\dA-Fa-f]+")) {
            this.hexId = str;
        } else {
            this.hexId = "";
        }
        this.expiresAt = j;
        this.score = i;
        this.label = str2;
        this.type = i2;
        this.extra = str3;
    }
}
