/*
 * Keeps a flag that setEnabled writes and isRegistered reads. When onRegistered is called and the
 * anti-theft wipe command is enabled, it starts a WipeCommand for the reply address.
 */
package app.scan;

import android.content.Context;

import com.telteno.ms.antitheft.ATCommandRequest;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.antitheft.WipeCommand;

/**
 * The wipe side of AntiTheftManager: runs the WIPE command and tells whether a wipe is under way.
 */
final class DataHelperImpl implements PushRegistry {
    private final Context context;
    /**
     * Volatile so a write from one thread is seen by a reader on another without locking.
     */
    private volatile boolean wiping;

    DataHelperImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isRegistered() {
        return wiping;
    }

    @Override
    public void setEnabled(boolean enabled) {
        wiping = enabled;
    }

    /**
     * An enabled and allowed wipe runs on its own thread, since WipeCommand waits for the scan
     * service before it wipes.
     */
    @Override
    public void onRegistered(String replyAddress, String adminId, String signature) {
        if (RemoteATService.isCommandEnabled(context, AntiTheftSettings.Command.COMMAND_WIPE)) {
            // Only the reply address goes into the request; adminId and signature are not passed
            // on here.
            new Thread(new WipeCommand(context, new ATCommandRequest(replyAddress)), "WipeCommand").start();
        }
    }
}
