/*
 * Base class for a broadcast receiver. It ignores every intent except one with a fixed action that
 * carries a Bundle in a fixed parcelable extra. Subclasses check that bundle in isValidBundle, and
 * shouldAbort decides whether to stop the broadcast.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class GuardedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (!"98dfjkhf a97".equals(intent.getAction())) {
            return;
        }
        // If the extra is a Parcelable other than a Bundle, the cast throws ClassCastException.
        final Bundle extras = (Bundle) intent.getParcelableExtra("alhkd726  eq");
        if (extras == null) {
            return;
        }
        if (!isValidBundle(extras)) {
            return;
        }
        Object[] logArgs = {getClass().getName()};
        // shouldAbort only ever sees bundles that isValidBundle accepted.
        if (shouldAbort(extras)) {
            abortBroadcast();
        }
    }

    public abstract boolean shouldAbort(Bundle bundle);

    public abstract boolean isValidBundle(Bundle bundle);
}
