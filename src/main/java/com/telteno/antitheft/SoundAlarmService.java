/*
 * Plays an alarm sound at the music stream's maximum volume through the loudspeaker. Afterwards it
 * puts back the earlier audio mode and speakerphone setting and stops itself. Each start command
 * reads a repetition count from its intent: 0 stops, -1 loops until stopped, and other values play
 * repeatedly, with the completion listener counting the plays. A partial wake lock taken in
 * onCreate and released in onDestroy keeps the CPU running meanwhile. The methods that touch the
 * player or audio state are synchronized on the service.
 */
package com.telteno.antitheft;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.IOException;

import app.scan.FeatureFlag;

public class SoundAlarmService extends Service {
    private MediaPlayer mediaPlayer = null;
    /**
     * The mode and speakerphone values are captured once per alarm under originalAudioSaved. A
     * second start during playback therefore keeps the pre-alarm values and not the forced ones.
     */
    private int originalAudioMode;
    private boolean originalSpeakerphoneOn;
    private boolean originalAudioSaved = false;
    private int numberOfRepetitions = 0;
    /**
     * Latest start id, handed to stopSelf in finishService.
     */
    private int startId = 0;
    private PowerManager.WakeLock wakeWhileRunningLock;
    private final AlarmLoopListener completionListener = new AlarmLoopListener() {
        // Counts finished plays since the last resetCount. Example with a count of 3: completion 1
        // restarts playback, completion 2 restarts it again, and completion 3 matches and triggers
        // restoreAudioAndStop.
        private int count = 0;

        @Override
        public void resetCount() {
            count = 0;
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            count++;
            if (count == numberOfRepetitions) {
                restoreAudioAndStop();
            } else {
                // After playback completes, start replays the same prepared source from the
                // beginning.
                mediaPlayer.start();
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only through start commands.
        return null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) MobileSecurityApplication.getInstance().getSystemService(
                Service.POWER_SERVICE);
        if (pm != null) {
            wakeWhileRunningLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "SoundAlarmService");
            // Not reference counted, so one release frees the lock however many times acquire ran.
            wakeWhileRunningLock.setReferenceCounted(false);

            if (wakeWhileRunningLock != null && !wakeWhileRunningLock.isHeld()) {
                wakeWhileRunningLock.acquire();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (wakeWhileRunningLock != null && wakeWhileRunningLock.isHeld()) {
            wakeWhileRunningLock.release();
        }
        super.onDestroy();
    }

    public static final String EXTRA_NUMBER_OF_ALARM_REPETITION = "com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleCommand(intent, startId);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent. The null-intent path in handleCommand covers a restart with no intent.
        return Service.START_REDELIVER_INTENT;
    }

    private synchronized void handleCommand(final Intent intent, final int startId) {
        this.startId = startId;
        if (intent == null) {
            // the service was restarted by the OS, ignore
            finishService();
            return;
        }
        // A missing extra reads as 0, which stops any alarm in progress.
        numberOfRepetitions = intent.getIntExtra(EXTRA_NUMBER_OF_ALARM_REPETITION, 0);
        if (numberOfRepetitions != 0) {
            startPlayback();
        } else {
            restoreAudioAndStop();
        }
    }

    private synchronized void startPlayback() {
        // Creates the player on first use, or stops and resets one that is still playing so a new
        // command starts the sound again.
        preparePlayer();

        try {

            Uri alert = null;

            try {
                AssetManager assetManager = getAssets();

                // Two resource booleans choose between the two asset names. If opening or
                // attaching the asset throws, the default alarm sound is used, falling back to the
                // default ringtone.
                String audioAssetName = ("alarm.mp3");

                // Use the finder.mp3 when finder feature is available
                if (getResources().getBoolean(FeatureFlag.FINDER.labelResId)
                        || getResources().getBoolean(FeatureFlag.FINDER.summaryResId)) {
                    audioAssetName = ("finder.mp3");
                }
                AssetFileDescriptor afd = assetManager.openFd(audioAssetName);

                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
            } catch (Exception e) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (alert == null) {
                    // alert is null, using backup
                    alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }
                mediaPlayer.setDataSource(this, alert);
            }

            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Flag 0 sets the volume without showing any volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

            if (!originalAudioSaved) {
                originalAudioMode = audioManager.getMode();
                originalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
                originalAudioSaved = true;
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true); // force loudspeaker

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // -1 repetitions means loop until stopped
            if (numberOfRepetitions == -1) {
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setLooping(false);
                completionListener.resetCount();
                mediaPlayer.setOnCompletionListener(completionListener);
            }

            // prepare runs synchronously on this thread. Its failures reach the catch blocks
            // below, which restore audio and stop.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IllegalArgumentException e) {
            restoreAudioAndStop();
        } catch (SecurityException e) {
            restoreAudioAndStop();
        } catch (IllegalStateException e) {
            restoreAudioAndStop();
        } catch (IOException e) {
            restoreAudioAndStop();
        }
    }

    private synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Nulling the field after release makes preparePlayer build a fresh player for the
            // next alarm.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private synchronized void preparePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    private synchronized void finishService() {
        // stopSelf with an id stops the service only if no newer start command has arrived since.
        stopSelf(startId);
    }

    private synchronized void restoreAudioAndStop() {
        releasePlayer();

        try {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(originalAudioMode);
            audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
        } catch (NullPointerException e) {
            // audio service not available
        }
        // Clearing the flag lets the next alarm capture the audio state again.
        originalAudioSaved = false;

        finishService();
    }

    /**
     * Adds resetCount so startPlayback can zero the anonymous listener's private counter before
     * each alarm.
     */
    interface AlarmLoopListener extends MediaPlayer.OnCompletionListener {
        void resetCount();
    }
}
