/*
 * Turns remote alarm commands into SoundAlarmService starts: both entry points end in startAlarm,
 * which passes a repetition count as an intent extra.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;

import com.telteno.antitheft.SoundAlarmService;
import com.telteno.ms.antitheft.RemoteATService;

/**
 * The alarm side of AntiTheftManager: sounds the alarm through SoundAlarmService.
 */
final class SimHelperImpl implements CredentialSink {
    private final Context context;

    SimHelperImpl(Context context) {
        this.context = context;
    }

    /**
     * The ALRM command; repetitions "-1" loops until stopped. Only an enabled and allowed alarm
     * sounds.
     */
    @Override
    public void setCredentials(String replyAddress, String adminId, String repetitions, String signature) {
        // Reply address, admin id and signature are not used here; a repetitions value that is not
        // an integer throws NumberFormatException.
        if (RemoteATService.isCommandEnabled(context, AntiTheftSettings.Command.COMMAND_ALARM)) {
            startAlarm(Integer.parseInt(repetitions));
        }
    }

    /**
     * Sounds the alarm until stopped, or stops it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // -1 loops until stopped and 0 stops; unlike setCredentials, no command-enabled check is
        // made.
        startAlarm(enabled ? -1 : 0);
    }

    private void startAlarm(int repetitions) {
        Intent intent = new Intent(context, SoundAlarmService.class);
        intent.putExtra(SoundAlarmService.EXTRA_NUMBER_OF_ALARM_REPETITION, repetitions);
        context.startService(intent);
    }
}
