package app.scan;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class Events$4 implements OnCompleteListener<String> {
    private boolean forceRefresh;

    Events$4(boolean force) {
        forceRefresh = force;
    }

    @Override
    public final void onComplete(Task<String> fetch) {
        if (!fetch.isSuccessful()) {
            AppLogger.log("E", "UpdateManager", "Fetching FCM token failed");
        } else {
            final String token = fetch.getResult();
            ProtectionManager.getInstance();
            ProtectionManager.log(forceRefresh, token);
        }
    }
}
