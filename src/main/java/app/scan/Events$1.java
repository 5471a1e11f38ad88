package app.scan;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class Events$1 implements OnCompleteListener<String> {
    @Override
    public final void onComplete(Task<String> fetch) {
        if (!fetch.isSuccessful()) {
            AppLogger.log("E", "UpdateManager", "Fetching FCM token failed");
        } else {
            final String token = fetch.getResult();
            ProtectionManager.getInstance();
            ProtectionManager.log(false, token);
        }
    }
}
