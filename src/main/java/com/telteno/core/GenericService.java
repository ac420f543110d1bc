/*
 * Obtains network time from a time server over UDP and stores the difference between the device
 * clock and that time. startSync enqueues work under a fixed job id. For the "get_ntp_time"
 * action, onHandleWork sends a 48-byte request to port 123 and reads the server's receive and
 * transmit timestamps from the reply. It then updates the shared NetworkTime object and, when the
 * resulting date passes the cutoff check, writes the offset to the settings cache. The syncing
 * flag, read and written while lock is held, makes a request skip the sync while another is marked
 * in progress.
 */
package com.telteno.core;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;

import com.telteno.ms.settings.ApplicationSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

import app.core.Metrics;
import app.core.NetworkStatus;
import app.core.NetworkTime;
import app.core.ScanTimeUtils;

/**
 * Generic service that handles generic background tasks.
 */
public class GenericService extends JobIntentService {
    /**
     * Held from the syncing check until the flag is cleared, so the whole check-and-sync sequence
     * runs under one monitor.
     */
    private final Object lock = new Object();
    /**
     * Marks a sync in progress; it is read and written only through the synchronized getter and
     * setter.
     */
    private boolean syncing = false;

    // The request will time out if it takes longer than 10 seconds
    private final int timeoutMs = 10000;

    /**
     * JobIntentService expects the same job id, here 1007, every time work is enqueued for this
     * class.
     */
    public static void startSync(Context context, Intent intent) {
        enqueueWork(context, GenericService.class, 1007, intent);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        String action = intent.getAction();
        // getAction() is dereferenced directly, so the intent must carry an action; other actions
        // are ignored.
        if (action.equals("get_ntp_time")) {
            synchronized (lock) {
                // A sync starts only when none is flagged and the network type reported for the
                // application context equals 1; otherwise the stored offset is left untouched.
                if (!isSyncing() && NetworkStatus.getNetworkType(getApplicationContext()) == 1) {
                    setSyncing(true);
                    NetworkTime ntpClock = NetworkTime.getInstance(getApplicationContext());
                    Metrics request = new Metrics(ntpClock);

                    DatagramSocket socket = null;
                    try {
                        // After 10 seconds without a reply, receive throws; the catch below takes
                        // it and finally still closes the socket.
                        socket = new DatagramSocket();
                        socket.setSoTimeout(timeoutMs);

                        InetAddress address = InetAddress.getByName("time.server.example");
                        // buffer holds data to send
                        byte[] buf = new byte[48];
                        // The same buffer carries the request and then receives the reply, so the
                        // reply overwrites the request bytes.
                        DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 123);

                        // request packet
                        buf[0] = 0x1B; // bytes: LI, VN, Mode

                        // Elapsed realtime is monotonic and unaffected by wall-clock changes, so
                        // the round trip measured between these readings holds even if the user
                        // changes the time.
                        long requestTicks = SystemClock.elapsedRealtime();
                        socket.send(packet);

                        // get response
                        socket.receive(new DatagramPacket(buf, buf.length));
                        long responseTicks = SystemClock.elapsedRealtime();

                        // Example: requestTicks 1000, responseTicks 1300 and transmitTime equal to
                        // receiveTime plus 100 give (300 - 100) / 2 + transmitTime, that is
                        // transmitTime + 100.
                        long receiveTime = Metrics.readNtpTimestamp(buf, 32);
                        long transmitTime = Metrics.readNtpTimestamp(buf, 40);
                        // Server transmit time plus half of the round trip without the server's processing time
                        long ntpTime = (responseTicks - requestTicks - (transmitTime - receiveTime)) / 2L + transmitTime;

                        NetworkTime networkTime = request.payload;
                        long offset = 0L;
                        boolean updateSuccessful = false;
                        // The sync anchor, syncDate and the static offset are updated together
                        // while holding the NetworkTime object's monitor.
                        synchronized (networkTime) {
                            networkTime.syncElapsedTime = requestTicks;
                            // Time passed since the request was sent is added to the server time,
                            // so currentDate refers to this moment rather than to when the request
                            // was sent.
                            long elapsedSinceSync = SystemClock.elapsedRealtime() - networkTime.syncElapsedTime;
                            Date currentDate = new Date(elapsedSinceSync + ntpTime);
                            // Dates before the start of 2017 are rejected
                            if (!currentDate.before(new Date(1483221600000L))) {
                                networkTime.syncDate = currentDate;
                                // The cached offset is refreshed from the synced date before
                                // getTimeOffset() is used on the next line.
                                NetworkTime.timeOffset = currentDate.getTime() - SystemClock.elapsedRealtime();
                                offset = ScanTimeUtils.DateUtils2.toSystemTimeOffset(networkTime.getTimeOffset() + SystemClock.elapsedRealtime());
                                updateSuccessful = true;
                            } else {
                                // A rejected date clears syncDate and leaves updateSuccessful
                                // false, so nothing is persisted.
                                networkTime.syncDate = null;
                            }
                        }

                        if (updateSuccessful) {
                            // Written only for an accepted date and only after the monitor on
                            // networkTime has been released.
                            ApplicationSettings.loadCache().putLong(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME, offset);
                        }
                    } catch (Exception e) {
                        // A failed sync leaves the stored offset unchanged
                    } finally {
                        // socket is still null here when the DatagramSocket constructor itself
                        // threw.
                        if (socket != null) {
                            socket.close();
                        }
                    }

                    // Java monitors are reentrant, so entering lock again while holding it does
                    // not block; clearing the flag lets the next work item sync.
                    synchronized (lock) {
                        setSyncing(false);
                    }

                }
            }
        }
    }

    /**
     * Synchronized on the service instance, which is a different monitor from lock.
     */
    private synchronized void setSyncing(boolean value) {
        syncing = value;
    }

    private synchronized boolean isSyncing() {
        return syncing;
    }
}
