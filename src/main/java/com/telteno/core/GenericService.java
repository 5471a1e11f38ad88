/*
 * Runs a single NTP time sync as queued background work, measuring the round trip with the
 * monotonic clock, updating the shared NtpTimeClock, and storing the resulting system-time offset
 * in settings. A lock-guarded flag keeps a second request from starting while one is running. A
 * successful, valid sync also notifies the subscription handler so licence state can be
 * re-evaluated against the corrected time.
 */
package com.telteno.core;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import com.telteno.ms.settings.ApplicationSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

import app.scan.DateTimeUtils;
import app.scan.NetworkState;
import app.scan.NtpClient;
import app.scan.NtpTimeClock;
import app.scan.SecureStorage;
import app.scan.SubscriptionManager;

public class GenericService extends JobIntentService {
    private final Object lock = new Object();
    private boolean syncInProgress = false;

    public static void enqueueNtpSync(Context context, Intent ntpSyncIntent) {
        // Every request shares job id 1007, so all NTP sync work is queued under one job for this
        // service.
        enqueueWork(context, GenericService.class, 1007, ntpSyncIntent);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        // Only the "get_ntp_time" action does anything; any other action returns without work.
        if (intent.getAction().equals("get_ntp_time")) {
            synchronized (this.lock) {
                // A request is dropped, not queued, if a sync is already running or the network
                // type is anything other than 1.
                if (!this.isSyncInProgress() && NetworkState.getNetworkType(this.getApplicationContext()) == 1) {
                    this.setSyncInProgress(true);
                    NtpTimeClock ntpTimeClock = NtpTimeClock.getInstance(this.getApplicationContext());
                    NtpClient ntpClient = new NtpClient(ntpTimeClock);
                    DatagramSocket socket = null;

                    try {
                        socket = new DatagramSocket();
                        // The receive below blocks for at most 10000 ms; a timeout throws into the
                        // catch, so no new offset is stored.
                        socket.setSoTimeout(10000);
                        InetAddress serverAddress = InetAddress.getByName("ntp.example");
                        // The same 48-byte buffer carries the request and then receives the reply,
                        // so the reply overwrites the request bytes.
                        byte[] buffer = new byte[48];
                        DatagramPacket request = new DatagramPacket(buffer, 48, serverAddress, 123);
                        // NTP client request header
                        buffer[0] = 27;
                        // Elapsed realtime is used for both ends of the round trip because it
                        // keeps counting steadily even if the wall clock is changed.
                        long requestTime = SystemClock.elapsedRealtime();
                        socket.send(request);
                        socket.receive(new DatagramPacket(buffer, 48));
                        long responseTime = SystemClock.elapsedRealtime();
                        long receiveTime = NtpClient.readTimeStamp(buffer, 32);
                        long transmitTime = NtpClient.readTimeStamp(buffer, 40);
                        // server time corrected by half of the network round trip
                        long serverTime = transmitTime
                                + (responseTime - requestTime - (transmitTime - receiveTime)) / 2L;

                        boolean validTime = true;
                        long offset;
                        NtpTimeClock clock = ntpClient.timeClock;
                        // The clock's sync fields are written together under its own monitor, so
                        // they are never left half-updated.
                        synchronized (clock) {
                            clock.syncElapsedTime = requestTime;
                            long elapsed = SystemClock.elapsedRealtime() - clock.syncElapsedTime;
                            Date date = new Date(serverTime + elapsed);
                            boolean dateValid = NtpTimeClock.isValidDate(date);
                            // Offset stays 0 and validTime becomes false for a rejected date, so
                            // nothing is stored below.
                            offset = 0L;
                            if (dateValid) {
                                clock.lastSyncDate = date;
                                NtpTimeClock.offsetMillis = DateTimeUtils.bootTimeOffset(NtpTimeClock.appContext, 0L);
                                // The clock's offset is refreshed from the boot-time offset first,
                                // because the system-time offset is computed from that offset plus
                                // the current elapsed realtime.
                                offset = DateTimeUtils.systemTimeOffset(clock.getOffsetMillis() + SystemClock.elapsedRealtime());
                            } else {
                                clock.lastSyncDate = null;
                                validTime = false;
                            }
                        }

                        if (validTime) {
                            SecureStorage settings = ApplicationSettings.isBatchEditing();
                            // The offset is stored as JSON text through the settings' Gson
                            // instance, so 1500 ms is saved as "1500".
                            settings.storeValue(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME,
                                    settings.gson.toJson(Long.valueOf(offset), long.class));
                            // the synced clock may show a stored licence expired: the listeners hear it
                            SubscriptionManager.getInstance().handler.sendEmptyMessage(101);
                        }
                    } catch (Exception e) {
                        // time sync failed, keep the previous offset
                    } finally {
                        if (socket != null) {
                            socket.close();
                        }
                    }

                    // Because the catch takes every Exception, this reset still runs after a
                    // failed sync, letting the next request go ahead.
                    synchronized (this.lock) {
                        this.setSyncInProgress(false);
                    }
                }
            }
        }

    }

    /**
     * Both accessors synchronize on the service instance itself, which is a separate monitor from
     * lock.
     */
    private synchronized void setSyncInProgress(boolean status) {
        this.syncInProgress = status;
    }

    private synchronized boolean isSyncInProgress() {
        return this.syncInProgress;
    }
}
