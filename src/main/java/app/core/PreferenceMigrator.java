/*
 * Decides whether reports are always sent, first running a one-time migration that moves the
 * opt-in flag from the kit's older preference store into the current one.
 */
package app.core;

import android.annotation.SuppressLint;

import com.crashlytics.android.core.CrashlyticsCore;

@SuppressLint("CommitPrefEdits")
public final class PreferenceMigrator {
    final PreferenceStore prefs;
    private final CrashlyticsCore core;

    public PreferenceMigrator(PreferenceStore store, CrashlyticsCore core) {
        this.prefs = store;
        this.core = core;
    }
    public final boolean shouldAlwaysSendReports() {
        if (!this.prefs.getPreferences().contains("preferences_migration_complete")) {
            // Carry the opt-in flag over from the kit's older preference store once
            PreferenceStore oldPrefs = new KitPreferenceStore(this.core);
            // Copy only when the current store lacks the flag and the old one has it, so an
            // existing choice is never overwritten; for example, old true with new absent gives
            // true.
            boolean oldAlwaysSendOldMigrated = (!this.prefs.getPreferences().contains("always_send_reports_opt_in") && oldPrefs.getPreferences().contains("always_send_reports_opt_in"));
            if (oldAlwaysSendOldMigrated) {
                boolean alwaysSendOldReports = oldPrefs.getPreferences().getBoolean("always_send_reports_opt_in", false);
                this.prefs.save(this.prefs.edit().putBoolean("always_send_reports_opt_in", alwaysSendOldReports));
            }
            // The migration is marked done even when nothing was copied, so later calls go
            // straight to the read below.
            this.prefs.save(this.prefs.edit().putBoolean("preferences_migration_complete", true));
        }
        return prefs.getPreferences().getBoolean("always_send_reports_opt_in", false);
    }
}
