package com.telteno.ms.ui.toasts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsNotification;

/**
 * Represents a {@code Toast} notification and displays a stylized {@link  Toast}. Standard functionality/appearance is
 * inherited in this class. Derive from this class for a custom {@link  Toast} to be added, which can be shown by calling
 * {@link FsmsToast#show()}.
 */
public abstract class FsmsToast {

    /**
     * The type of toast to display as; to map to a {@link FsmsNotification}.
     */
    protected final FsmsToastType type;

    /**
     * The type must be non-null, since show and display dereference it.
     */
    FsmsToast(FsmsToastType type) {
        this.type = type;
    }

    /**
     * Displays the Toast if its type is enabled.
     */
    public void show() {
        // Subclasses may override this to prepare data first, while display stays final.
        display(false);
    }

    /**
     * Displays the Toast if its type is enabled or {@code ignoreSilentMode} is set, and plays the sound of the
     * notification channel if there is one.
     */
    public final void display(boolean ignoreSilentMode) {
        // Only show when the toast type is enabled, unless forced
        if (type.isEnabled() || ignoreSilentMode) {
            Context context = MobileSecurityApplication.getInstance();
            // Build the content view from our toast layout xml
            ViewGroup contents = createContainer(context);
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(contents);
            toast.show();
            FsmsNotification notification = type.notification;
            // Use the channel's sound if the channel is important enough
            NotificationChannel nc;
            // The channel sound is used only on API 26 and above, and only when the channel exists
            // with at least default importance. Otherwise the toast is silent.
            Uri notificationSoundUri =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (nc =
                    notification.getNotificationChannel()) != null && nc.getImportance() >=
                                                                       NotificationManager.IMPORTANCE_DEFAULT ?
                    nc.getSound() : null;

            if (notificationSoundUri != null) {
                // Play the sound in a new Media Player
                MediaPlayer player = MediaPlayer.create(context, notificationSoundUri);
                if (player == null) {
                    return;
                }
                // Reset and release the player when done
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Each toast creates its own player, and no other code holds it. Releasing
                        // it here on completion frees it.
                        player.reset();
                        player.release();
                    }
                });
                player.start();
            }
        }
    }

    /**
     * Inflate the root layout and return it.
     */
    private ViewGroup createContainer(Context context) {
        // Inflated without a root, so the toast view set below is this container.
        ViewGroup parentContainer = (ViewGroup) LinearLayout.inflate(context, R.layout.layout_fsms_toast, null);
        ViewGroup contentContainer = parentContainer.findViewById(R.id.toast_content);
        // The cast requires createContentView to return a ViewGroup root.
        contentContainer.addView((ViewGroup) createContentView(context, contentContainer));
        return parentContainer;
    }

    /**
     * Creates the content for the Toast.
     */
    protected abstract View createContentView(Context context, ViewGroup parent);
}
