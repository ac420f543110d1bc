/*
 * Each constant holds an enabled flag set through setEnabled and pushes it to its target in
 * applySetting. Most constants forward it with a key to SettingsService.checkFile, and
 * DOWNLOAD_SCAN toggles the download watcher. SCHEDULED_SCAN ignores applySetting and instead arms
 * or cancels the scan alarm in applySchedule. The apply methods read the flag as it stands, so
 * setEnabled must run first for a change to reach its target.
 */
package app.core;

import android.os.RemoteException;

public enum ScanType {

    BOOT_SCAN {

        @Override
        void applySetting(final SettingsService manager) throws RemoteException {

            // A null manager skips the update silently and leaves the flag unapplied.
            if (manager != null) {

                manager.checkFile("ULSETT_a11", this.enabled);
            }
        }
    },

    SD_CARD_SCAN {

        @Override
        void applySetting(final SettingsService manager) throws RemoteException {

            if (manager != null) {

                manager.checkFile("ULSETT_a2", this.enabled);
            }
        }
    },

    ON_INSTALL_SCAN {

        @Override
        void applySetting(final SettingsService manager) throws RemoteException {

            if (manager != null) {

                manager.checkFile("ULSETT_a1", this.enabled);
            }
        }
    },

    DOWNLOAD_SCAN {

        @Override
        void applySetting(final SettingsService manager) {

            DownloadScanner.getInstance().setWatching(this.enabled);
        }
    },

    SCHEDULED_SCAN {

        @Override
        void applySetting(final SettingsService manager) { }

        @Override
        public void applySchedule() {

            if (this.enabled) {

                ScanScheduler.scheduleNextScan();

            } else {

                ScanScheduler.cancelScanAlarm();
            }
        }
    },

    ALLOW_MOBILE_DATA {

        @Override
        void applySetting(final SettingsService manager) throws RemoteException {

            if (manager != null) {

                manager.checkFile("ULSETT_a3", this.enabled);
            }

        }

    };

    /**
     * Starts false and keeps the last value passed to setEnabled.
     */
    protected boolean enabled;

    final void setEnabled(final boolean enabled) {

        this.enabled = enabled;
    }

    /**
     * Does nothing for every constant except SCHEDULED_SCAN.
     */
    public void applySchedule() { }

    abstract void applySetting(final SettingsService manager) throws RemoteException;

}
