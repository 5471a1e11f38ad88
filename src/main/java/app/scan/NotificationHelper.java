/*
 * Builds, routes and posts the app's status notifications and keeps its notification channels
 * registered. The constructor stores the context and runs createChannels, which deletes every
 * channel when legacy ids are found and then registers the current set under fixed id strings.
 * showNotification takes an integer code and lets createNotificationData dispatch it to one
 * builder that fills a NotificationConfig. It then adds a pending intent and the values from
 * applyNotificationFlags, and buildNotification turns the config into a platform notification that
 * is posted under that same code. getChannelId maps settings-level notification kinds to the same
 * channel ids, and reportNotificationState sends the enabled state and each channel's settings to
 * tracking.
 */
package app.scan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telteno.ms.dc.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.PasswordVerificationActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one context and one manager. Every builder reads its strings through that
 * context, and many builders return null when the context is absent, which showNotification turns
 * into a false result.
 */
public final class NotificationHelper {

    /**
     * Positions of the -45 family-rules arguments. Each constant's ordinal is the index into args
     * that buildFamilyRulesNotification reads, so TIME_REMAINING is args[0] and
     * IS_DAILY_LIMIT_ENABLED is args[4]. Reordering the constants changes which argument each
     * value is read from, so callers must pass all five in exactly this order.
     */
    public static enum ParentalRuleField
    {
        TIME_REMAINING,
        IS_TIME_LIMITS_ENABLED,
        IS_BED_TIME,
        END_TIME_OF_BED_TIME,
        IS_DAILY_LIMIT_ENABLED
    }

    /**
     * Used by all builders for string lookup and intents. When it is null, the constructor leaves
     * notificationManager null and creates no channels.
     */
    public Context context = null;
    /**
     * Cached system service used to post notifications and to read channels. It stays null if the
     * helper was built without a context.
     */
    public NotificationManager notificationManager = null;

    /**
     * Calls createChannels with recreation off. On a device that already has the family rules
     * service channel, this only caches the manager. When that channel is missing, or when legacy
     * channels were found, the full channel set is created.
     */
    public NotificationHelper(Context context)
    {
        this.context = context;
        if (null != context)
        {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationHelper.createChannels(context, false);
        }
    }

    /**
     * Collects one app-wide enabled flag and, on Android O and newer, one JSON object per
     * registered channel holding its id, badge, importance, lock-screen visibility, lights and
     * vibration settings, then sends the label as tracking event 80. Below O the label holds only
     * the enabled flag.
     */
    public final void reportNotificationState()
    {
        boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        JSONObject eventLabel = new JSONObject();

        // A JSONException midway is swallowed, and the values put before it stay in the label, so
        // the event is still sent with a partial label instead of not at all.
        try
        {
            eventLabel.put("notifications_enabled", areNotificationsEnabled);

            // Channels exist only from API 26, so getNotificationChannels is queried only on those
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                JSONArray channelArray = new JSONArray();
                for (NotificationChannel channel : channels)
                {
                    JSONObject channelObject = new JSONObject();
                    channelObject.put("channel_id", channel.getId());
                    channelObject.put("can_show_badge", channel.canShowBadge());
                    channelObject.put("importance", channel.getImportance());
                    channelObject.put("lock_screen_visibility", channel.getLockscreenVisibility());
                    channelObject.put("should_show_lights", channel.shouldShowLights());
                    channelObject.put("should_vibrate", channel.shouldVibrate());
                    channelArray.put(channelObject);
                }
                eventLabel.put("channels", channelArray);
            }
        }
        catch (JSONException e)
        {
            // No code.
        }

        TrackingHelper.getInstance().trackEvent(80, eventLabel);
    }

    /**
     * Removes all channels when channels of an older version exist, and creates the notification
     * channels when the family rules service channel is missing or when recreation is requested.
     */
    public static void createChannels(Context context, boolean shouldRecreateOldChannels)
    {
        // Below API 26 nothing here runs, because channels do not exist there and the channel id
        // given to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Two ids that are not part of the current set. Finding either of them still
            // registered starts the full cleanup below.
            final String old_1_id = "com.f-secure.safe.notification.channel.default";

            final String old_2_id = "com.telteno.z.safe.notification.channel.010.harmful_items";

            NotificationChannel oldChannel1 = notificationManager.getNotificationChannel(old_1_id);

            NotificationChannel oldChannel2 = notificationManager.getNotificationChannel(old_2_id);
            // The deletion loop covers every channel the app owns, current ids included. The
            // family rules service lookup that follows then finds nothing, so the whole set is
            // created again.
            if (oldChannel1 != null || oldChannel2 != null)
            {
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                for (NotificationChannel channel : channels)
                {
                    notificationManager.deleteNotificationChannel(channel.getId());
                }
            }

            // The family rules service channel acts as the marker that the current set already
            // exists. When it is present and no recreation is asked for, the method returns before
            // creating anything. A channel added to the list below would therefore not appear on
            // such devices until this method runs with shouldRecreateOldChannels set to true.
            final String oldChannelId = "com.telteno.z2.nc.020.family_rules_service";
            NotificationChannel oldFamilyRulesChannel = notificationManager.getNotificationChannel(oldChannelId);
            if (oldFamilyRulesChannel != null && !shouldRecreateOldChannels)
            {
                return;
            }

            // This channel receives the notifications from buildResourceNotification and
            // buildDefaultNotification. Its id comes from the same string resource those builders
            // read, so both sides stay in step only while they use that one resource.
            final String id_144_uls_re_scan_required = context.getString(R.string.ultralight_notification_channel_id);
            final String chnl_name_ultralight = context.getString(2131755510);
            NotificationChannel chnl_ultralight = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Low importance and no badge is the pattern most channels below follow. The
                // harmful items and family rules alerts channels use default importance, the
                // important alerts channel uses high importance, and only the subscription channel
                // shows a badge.
                chnl_ultralight = new NotificationChannel(id_144_uls_re_scan_required, chnl_name_ultralight, NotificationManager.IMPORTANCE_LOW);
                chnl_ultralight.setShowBadge(false);
            }
            // Calling createNotificationChannel for an id that already exists does not reset
            // settings the user has changed. The importance and badge values here therefore mostly
            // take effect when the channel is first created.
            notificationManager.createNotificationChannel(chnl_ultralight);


            final String chnl_name_1_harmful_items = context.getString(2131755505);
            NotificationChannel chnl_1_harmful_items = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Default importance lets notifications on this channel make a sound, which the
                // low-importance channels do not.
                chnl_1_harmful_items = new NotificationChannel("com.telteno.z2.nc.010.harmful_items", chnl_name_1_harmful_items, NotificationManager.IMPORTANCE_DEFAULT);
                chnl_1_harmful_items.setShowBadge(false);
            }
            notificationManager.createNotificationChannel(chnl_1_harmful_items);


            final String chnl_name_2_family_rules_service = context.getString(2131755503);
            NotificationChannel chnl_2_family_rules_service = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // This is the id checked near the top of the method. Renaming it means the
                // early-return lookup must change along with it.
                chnl_2_family_rules_service = new NotificationChannel("com.telteno.z2.nc.020.family_rules_service", chnl_name_2_family_rules_service, NotificationManager.IMPORTANCE_LOW);
                chnl_2_family_rules_service.setShowBadge(false);
            }
            notificationManager.createNotificationChannel(chnl_2_family_rules_service);


            final String chnl_name_3_family_rules_alerts = context.getString(2131755502);
            NotificationChannel chnl_3_family_rules_alerts = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // This channel receives the family-rules messages that need attention: the -47
                // alert, the bedtime notice, and the time-used-up notice with its add-time action.
                chnl_3_family_rules_alerts = new NotificationChannel("com.telteno.z2.nc.030.family_rules_alerts", chnl_name_3_family_rules_alerts, NotificationManager.IMPORTANCE_DEFAULT);
                chnl_3_family_rules_alerts.setShowBadge(false);
            }
            notificationManager.createNotificationChannel(chnl_3_family_rules_alerts);


            final String chnl_name_4_installed_app_safe = context.getString(2131755511);
            NotificationChannel chnl_4_installed_app_safe = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                chnl_4_installed_app_safe = new NotificationChannel("com.telteno.z2.nc.040.installed_app_safe", chnl_name_4_installed_app_safe, NotificationManager.IMPORTANCE_LOW);
                chnl_4_installed_app_safe.setShowBadge(false);
            }
            notificationManager.createNotificationChannel(chnl_4_installed_app_safe);

            // The finder channel is registered only when either of the two FINDER boolean
            // resources is true. On API 26 and newer, a notification posted to its id while the
            // channel is absent is not shown.
            boolean isFinderFeatureEnabled = (context.getResources().getBoolean(FeatureFlag.FINDER.labelResId) || context.getResources().getBoolean(FeatureFlag.FINDER.summaryResId));
            if (isFinderFeatureEnabled)
            {
                // The channel name is a format string filled with a second string resource.
                final String chnl_name_5_finder = context.getString(2131755504, context.getString(2131755328));
                NotificationChannel chnl_5_finder = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    chnl_5_finder = new NotificationChannel("com.telteno.z2.nc.050.finder", chnl_name_5_finder, NotificationManager.IMPORTANCE_LOW);
                    chnl_5_finder.setShowBadge(false);
                }
                notificationManager.createNotificationChannel(chnl_5_finder);
            }

            final String chnl_name_6_browsing = context.getString(2131755501);
            NotificationChannel chnl_6_browsing = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                chnl_6_browsing = new NotificationChannel("com.telteno.z2.nc.060.browsing", chnl_name_6_browsing, NotificationManager.IMPORTANCE_LOW);
                chnl_6_browsing.setShowBadge(false);
            }
            notificationManager.createNotificationChannel(chnl_6_browsing);

            MobileSecurityApplication.isWifiFeatureEnabled();

            final String chnl_name_7_wifi = context.getString(2131755507);
            NotificationChannel chnl_7_wifi = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // buildNotification posts by exact id, so this string must stay identical,
                // character for character, to the one getChannelId returns for wifi warnings.
                chnl_7_wifi = new NotificationChannel("com.telteno.z2.nc070.wifi", chnl_name_7_wifi, NotificationManager.IMPORTANCE_LOW);
                chnl_7_wifi.setShowBadge(false);
            }
            notificationManager.createNotificationChannel(chnl_7_wifi);


            final String chnl_name_8_banking = context.getString(2131755500);
            NotificationChannel chnl_8_banking = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                chnl_8_banking = new NotificationChannel("com.telteno.z2.nc.080.banking", chnl_name_8_banking, NotificationManager.IMPORTANCE_LOW);
                chnl_8_banking.setShowBadge(false);
            }
            notificationManager.createNotificationChannel(chnl_8_banking);


            final String chnl_name_9_lifecycle = context.getString(2131755508);
            NotificationChannel chnl_9_lifecycle = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                chnl_9_lifecycle = new NotificationChannel("com.telteno.z2.nc.090.lifecycle", chnl_name_9_lifecycle, NotificationManager.IMPORTANCE_LOW);
                chnl_9_lifecycle.setShowBadge(false);
            }
            notificationManager.createNotificationChannel(chnl_9_lifecycle);


            final String chnl_name_10_subscription = context.getString(2131755509);
            NotificationChannel chnl_10_subscription = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                chnl_10_subscription = new NotificationChannel("com.telteno.z2.nc.100.subscription", chnl_name_10_subscription, NotificationManager.IMPORTANCE_LOW);
                // The only channel that allows a badge on the launcher icon.
                chnl_10_subscription.setShowBadge(true);
            }
            notificationManager.createNotificationChannel(chnl_10_subscription);


            final String chnl_name_11_important_alerts = context.getString(2131755506);
            NotificationChannel chnl_11_important_alerts = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // High importance lets notifications here appear as heads-up alerts.
                // buildNotification also applies a fixed priority and defaults whenever a config
                // targets this id, which covers versions below API 26, where priority rather than
                // the channel drives that behaviour.
                chnl_11_important_alerts = new NotificationChannel("com.telteno.z2.nc.110.important_alerts", chnl_name_11_important_alerts, NotificationManager.IMPORTANCE_HIGH);
                chnl_11_important_alerts.setShowBadge(false);
            }
            notificationManager.createNotificationChannel(chnl_11_important_alerts);
        }
    }

    /**
     * Maps a settings-level notification kind to the literal channel id registered in
     * createChannels, so the two places must be edited together. SHOW_APP_NOTIFICATIONS and every
     * kind not listed return null, which callers have to handle.
     */
    public static String getChannelId(FsmsNotification fsmsNotification)
    {
        switch (fsmsNotification)
        {
            case SHOW_BROWSER_ENFORCEMENT_NOTIFICATION:
                return "com.telteno.z2.nc.060.browsing";
            case SHOW_WIFI_WARN_NOTIFICATION:
                return "com.telteno.z2.nc070.wifi";
            case SHOW_APP_NOTIFICATIONS:
                return null;
            case SHOW_TRUSTED_BANKING_SITE_NOTIFICATION:
                return "com.telteno.z2.nc.080.banking";
            case SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION:
                return "com.telteno.z2.nc.040.installed_app_safe";
            case SHOW_IN_APP_PUSH_NOTIFICATION:
                return "com.telteno.z2.nc.090.lifecycle";
        }
        return null;
    }

    // ******************** DIFFERENT METHODS TO BUILD NOTIFICATIONS ************************ //

    /**
     * Builds and posts the notification that matches the integer code.
     */
    public final boolean showNotification(int notification, final Object ... args)
    {
        // Unknown codes, builders that reject their argument count, and builders without a context
        // all give null here, and the method then returns false without posting anything. For
        // example, code -1 reaches the default case of createNotificationData.
        NotificationConfig dataConfig = createNotificationData(notification, args);
        if (dataConfig == null)
        {
            return false;
        }

        // Custom icon for this notification
        if (notification == -5)
        {
            dataConfig.iconRes = 2131165533;
        }
        // url becomes the content title in buildNotification. A missing or empty value falls back
        // to a fixed short product name, so configs whose url comes from push data or from a
        // family-rules header still get a title.
        if ((null == dataConfig.url) || (0 == dataConfig.url.length()))
        {
            dataConfig.url = "Mobile Security";
        }
        // NotificationIntents receives the same code and arguments as the builder, so the tap
        // action is chosen from exactly the inputs that produced the content.
        dataConfig.contentIntent = NotificationIntents.getPendingIntent(context, notification, args);
        // This must run before buildNotification, because the build reads flags as the priority.
        // requestCode is used only after the build.
        applyNotificationFlags(dataConfig, notification);
        Notification fsmsNotification = buildNotification(dataConfig);
        // requestCode is written straight into Notification.flags, replacing any flag bits the
        // builder had set. This makes applyNotificationFlags the single place that decides the
        // platform flags for each code.
        fsmsNotification.flags = dataConfig.requestCode;
        // The code doubles as the notification id. Posting the same code again replaces the
        // earlier notification instead of adding a second one, and cancelling by that code removes
        // it.
        notificationManager.notify(notification, fsmsNotification);
        return true;
    }

    /**
     * Creates the actual notification and set needed values
     */
    public final Notification buildNotification(NotificationConfig dataConfig)
    {
        // The field roles follow the code, not the field names: message is the channel id, title
        // the ticker, url the content title, channelId the content text, tag the expanded big
        // text, and flags the priority. A config whose message names an unregistered channel still
        // builds, but on API 26 and newer the notification is not shown.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, dataConfig.message);
        builder.setSmallIcon(dataConfig.iconRes);
        builder.setTicker(dataConfig.title);
        builder.setContentIntent(dataConfig.contentIntent);
        builder.setContentTitle(dataConfig.url);
        builder.setContentText(dataConfig.channelId);
        // The timestamp is taken when the notification is built, not when the underlying event
        // happened.
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(dataConfig.flags);
        // The same fixed lock-screen visibility value is applied to every notification this helper
        // builds.
        builder.setVisibility(-1);
        // The big text style is added only when tag is set. Configs that leave tag null get the
        // plain single-line layout built from the content text.
        if (dataConfig.tag != null)
        {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(dataConfig.tag));
        }
        // Configs on the important alerts channel get a fixed priority and fixed defaults. Because
        // these calls come after setPriority(flags), they replace the value from flags. message
        // must not be null at this point, since it is the receiver of equals.
        boolean isImportant = dataConfig.message.equals("com.telteno.z2.nc.110.important_alerts");
        if(isImportant)
        {
            builder.setPriority(2);
            builder.setDefaults(2);
        }
        // Actions are added in list order. Only the family-rules builder adds any: one for -45
        // when the allowed time is used up, and one for -44.
        for (NotificationCompat.Action action : dataConfig.actions)
        {
            builder.addAction(action);
        }
        return builder.build();
    }

    public final NotificationConfig createNotificationData(int notification, final Object... args)
    {
        NotificationConfig dataConfig = null;
        
        // Dispatches each known code to its builder, and several codes share one builder. Codes
        // with no case, such as -1, -16 or -28, reach the default and return null. Codes that
        // share a builder still get separate notification ids and may differ in flags and intents.
        switch (notification)
        {
        case -53:
        case -47:
        case -46:
        case -45:
        case -44:
        case -23:
            // The family-rules builder tells these six codes apart by the id it receives.
            dataConfig = buildFamilyRulesNotification(notification, args);
            break;
        case -52:
            dataConfig = buildLifecycleDetailNotification();
            break;
        case -51:
            dataConfig = buildLifecycleStatusNotification();
            break;
        case -50:
            dataConfig = buildLifecycleWarning();
            break;
        case -49:
            dataConfig = buildSubscriptionReminder();
            break;
        case -48:
            dataConfig = buildPushNotification(args);
            break;
        case -43:
            dataConfig = buildSubscriptionAlertNotification();
            break;
        case -42:
            dataConfig = buildGenericLifecycleNotification();
            break;
        case -41:
            dataConfig = buildBankingNotification();
            break;
        case -33:
            dataConfig = buildSubscriptionTrialNotification();
            break;
        case -32:
            dataConfig = buildSubscriptionWarning();
            break;
        case -31:
            dataConfig = buildSubscriptionExpiryNotification();
            break;
        case -30:
            dataConfig = buildLifecycleNotification();
            break;
        case -29:
            dataConfig = buildFinderNotification(args);
            break;
        case -27:
            dataConfig = buildDefaultNotification();
            break;
        case -26:
            // buildResourceNotification always targets the scan channel from resources. This case,
            // like -10, -7 and -5, overwrites message afterwards to move the notification onto
            // another channel.
            dataConfig = buildResourceNotification(2131755242, new Object[0]);
            dataConfig.message = "com.telteno.z2.nc.040.installed_app_safe";
            break;
        case -25:
            // An empty argument array is passed, so the resource string is used without
            // formatting.
            dataConfig = buildResourceNotification(2131755652, new Object[0]);
            break;
        case -24:
            dataConfig = buildResourceNotification(2131755656, new Object[0]);
            break;
        case -22:
            dataConfig = buildSubscriptionInfoNotification();
            break;
        case -20:
            dataConfig = buildExpirationNotification();
            break;
        case -19:
            dataConfig = buildParentingNotification();
            break;
        case -18:
            dataConfig = buildSimpleNotification(args);
            break;
        case -15:
            dataConfig = buildInfoNotification();
            break;
        case -14:
        case -13:
            // The code itself is passed on because -13 and -14 differ only in which text resource
            // they use.
            dataConfig = buildBrowsingNotification(notification);
            break;
        case -12:
            // The forwarded args must hold zero or one element. A single element fills the
            // resource's format placeholder, and any other count makes the builder return null.
            dataConfig = buildResourceNotification(2131755430, args);
            break;
        case -11:
            dataConfig = buildResourceNotification(2131755472, new Object[0]);
            break;
        case -10:
            // -10 and -7 build identical configs and get the same flags. They differ only in
            // notification id and in the intent NotificationIntents attaches for each code.
            dataConfig = buildResourceNotification(2131755338, args);
            dataConfig.message = "com.telteno.z2.nc.040.installed_app_safe";
            break;
        case -9:
            dataConfig = buildResourceNotification(2131755647, new Object[0]);
            break;
        case -8:
            dataConfig = buildResourceNotification(2131755754, args);
            break;
        case -7:
            dataConfig = buildResourceNotification(2131755338, args);
            dataConfig.message = "com.telteno.z2.nc.040.installed_app_safe";
            break;
        case -6:
            dataConfig = buildResourceNotification(2131755644, args);
            break;
        case -5:
            dataConfig = buildResourceNotification(2131755428, new Object[0]);
            // -5 is the only code routed to the harmful items channel, and showNotification also
            // gives it its own icon.
            dataConfig.message = "com.telteno.z2.nc.010.harmful_items";
            break;
        case -4:
            dataConfig = buildSingleArgNotification(args);
            break;
        case -3:
            dataConfig = buildPairNotification(args);
            break;
        case -2:
            dataConfig = buildSubscriptionNotification();
            break;

        default:
            dataConfig = null;
            break;
        }

        return dataConfig;
    }

    /**
     * Puts one of two hint strings below the given text, separated by a blank line. The first hint
     * is chosen when activation is enabled or a non-empty activation code is stored, the second
     * otherwise, and either one has its placeholder filled with a fixed product name. For example,
     * the input "X" yields "X", two newlines, then the hint.
     */
    private String appendActivationHint(String remainingTitle)
    {
        ActivationState.getInstance();
        int messageResId;
        if(ActivationState.isEnabled()
            || !TextUtils.isEmpty(ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE)))
        {
            messageResId = 2131755622;
        }
        else
        {
            messageResId = 2131755629;
        }
        String contentPartOne = context.getString(messageResId,
                "My Acmesoft");
        return String.format("%s\n\n%s", remainingTitle, contentPartOne);
    }

    private NotificationConfig buildExpirationNotification()
    {
        if (context == null)
        {
            return null;
        }

        // When the user has blocked notifications, the expiry notice would not be seen, so the
        // main UI is opened instead, but only once. A stored counter of 0 triggers the launch and
        // is then set to 1, so later calls skip the launch even if notifications stay off.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled())
        {
            ApplicationSettings settings = ApplicationSettings.isBatchEditing();
            int count = settings.getInt(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT);

            if (count == 0)
            {
                Intent mainUiIntent = NotificationIntents.createMainUiIntent(context);
                // Starting an activity from a context that is not an activity requires a new-task
                // flag.
                mainUiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainUiIntent);

                // The counter is stored as JSON text produced by the settings' Gson instance.
                settings.storeValue(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT,
                        settings.gson.toJson(Integer.valueOf(1), int.class));
            }
        }

        // The notification config is built afterwards in every case, whether or not notifications
        // are enabled.
        NotificationConfig data = new NotificationConfig();
        data.title = context.getString(2131755671);
        data.url = "Acmesoft Mobile Security";
        ActivationState.getInstance();
        data.channelId = context.getString(2131755665);
        data.tag = null;
        data.message = "com.telteno.z2.nc.100.subscription";

        return data;
    }

    private NotificationConfig buildSubscriptionNotification()
    {
        final SubscriptionManager manager = SubscriptionManager.getInstance();
        // daysRemaining is narrowed to an int. The values 0 and 1 use dedicated strings, and every
        // other value, negatives included, uses the counted format; 5, for example, fills that
        // string with 5. Unlike most builders, this one does not check for a null context.
        final int daysRemaining = (int) manager.getSubscriptionInfo().daysRemaining();
        String title = context.getString(2131755671);
        ActivationState.getInstance();
        String channelId;
        if(daysRemaining == 0)
        {
            channelId = context.getString(2131755669);
        }
        else if(daysRemaining == 1)
        {
            channelId = context.getString(2131755670);
        }
        else
        {
            channelId = context.getString(2131755668, Integer.valueOf(daysRemaining));
        }
        final NotificationConfig data = new NotificationConfig();
        data.title = title;
        data.url = "Acmesoft Mobile Security";
        data.channelId = channelId;
        data.tag = null;
        data.message = "com.telteno.z2.nc.100.subscription";

        return data;
    }

    private NotificationConfig buildPairNotification(Object ... args)
    {
        // Input parameter validation 
        if (context == null || 2 != args.length)
        {
            return null;
        }

        // Uses the same title resource as buildSingleArgNotification. Both post on the lifecycle
        // channel and differ only in their body text.
        String title = context.getString(2131755696);

        NotificationConfig data = new NotificationConfig();
        data.title = title;
        data.url = "Acmesoft Mobile Security";
        // args[0] fills the first placeholder as any object. args[1] must be an Integer, or the
        // cast throws ClassCastException.
        data.channelId = context.getString(2131755494, args[0], (Integer)args[1]);
        data.message = "com.telteno.z2.nc.090.lifecycle";

        return data;
    }

    private NotificationConfig buildSingleArgNotification(Object ... args)
    {
        // Input parameter validation 
        if (context == null || 1 != args.length)
        {
            return null;
        }

        String title = context.getString(2131755696);

        NotificationConfig data = new NotificationConfig();
        data.title = title;
        data.url = "Acmesoft Mobile Security";
        // args[0] fills the single placeholder of the body string. Any other argument count has
        // already returned null.
        data.channelId = context.getString(2131755495, args[0]);
        data.message = "com.telteno.z2.nc.090.lifecycle";

        return data;
    }

    private NotificationConfig buildResourceNotification(int resource, Object ... args)
    {
        // Input parameter validation 
        if ((context == null || args.length != 0) &&
            (context == null || 1 != args.length))
        {
            // Reached when the context is null or when args has neither zero nor one element. With
            // two args both sides of the && are true, so null is returned. With one arg the second
            // side is false, so the method continues.
            return null;
        }
        
        // Actual resource loading
        String title;
        // The resulting string is used as both ticker and content text, formatted with the single
        // argument when one is given.
        if (0 == args.length)
        {
            title = context.getString(resource);
        }
        else
        {
            title = context.getString(resource, args[0]);
        }

        NotificationConfig data = new NotificationConfig();
        data.title = title;
        data.url = "Acmesoft Mobile Security";
        data.channelId = title;
        // The channel defaults to the scan channel from resources. createNotificationData
        // overrides it for -26, -10, -7 and -5.
        data.message = context.getString(R.string.ultralight_notification_channel_id);
        
        return data;
    }

    private NotificationConfig buildDefaultNotification()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        // The same string resource serves as both ticker and content text.
        data.title =  context.getString(2131755378);
        data.url =  "Acmesoft Mobile Security";
        data.channelId = context.getString(2131755378);
        data.message = context.getString(R.string.ultralight_notification_channel_id);

        return data;

    }

    private NotificationConfig buildFinderNotification(Object ... args)
    {
        // Input parameter validation
        if (context == null || 1 != args.length)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        data.title = context.getString(2131755456);
        data.url = "Acmesoft Mobile Security";
        // args[0] is used verbatim as the content text and must be a String, or the cast throws.
        data.channelId = (String)args[0];
        data.message = "com.telteno.z2.nc.050.finder";

        return data;
    }

    private NotificationConfig buildLifecycleNotification()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        data.title = context.getString(2131755674);
        data.url = "Acmesoft Mobile Security";
        data.channelId = context.getString(2131755674);
        data.message = "com.telteno.z2.nc.090.lifecycle";

        return data;
    }

    private NotificationConfig buildBrowsingNotification(int notif)
    {
        if (context == null)
        {
            return null;
        }

        // -13 picks one string and any other code, which in practice is only -14, picks the other.
        // Both are formatted with a fixed name string.
        final int contentResId = (notif == -13 ? 2131755173 : 2131755172);

        NotificationConfig data = new NotificationConfig();
        // No ticker text is set for either browsing code.
        data.title = null;
        data.url = "Acmesoft Mobile Security";
        data.channelId = context.getString(contentResId, "Safe Browser");
        data.message = "com.telteno.z2.nc.060.browsing";

        return data;
    }

    private NotificationConfig buildInfoNotification()
    {
        if (context == null)
        {
            return null;
        }

        String infoText = context.getString(2131755568);

        NotificationConfig data = new NotificationConfig();
        // The ticker and the content title are both the fixed product name. Only the content text
        // comes from resources.
        data.title = "Acmesoft Mobile Security";
        data.url = "Acmesoft Mobile Security";
        data.channelId = infoText;
        data.message = "com.telteno.z2.nc.090.lifecycle";

        return data;

    }

    private NotificationConfig buildParentingNotification()
    {
        if (context == null)
        {
            return null;
        }

        String title = context.getString(2131755421);
        ActivationState.getInstance();
        String message = context.getString(2131755203);

        NotificationConfig data = new NotificationConfig();
        data.title = title;
        data.url = "Acmesoft Mobile Security";
        data.channelId = message;
        data.message = "com.telteno.z2.nc.090.lifecycle";

        return data;
    }

    private NotificationConfig buildSubscriptionInfoNotification()
    {
        if (context == null)
        {
            return null;
        }

        // The subscription info text has the product name inserted into its placeholder.
        String infoText = context.getString(2131755569, "Acmesoft Mobile Security");

        NotificationConfig data = new NotificationConfig();
        data.title = "Acmesoft Mobile Security";
        data.url = "Acmesoft Mobile Security";
        data.channelId = infoText;
        data.message = "com.telteno.z2.nc.100.subscription";

        return data;
    }

    private NotificationConfig buildSubscriptionExpiryNotification()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        // -31 and -33 share this title resource and differ only in their body text.
        data.title = context.getString(2131755403);
        data.url = "Acmesoft Mobile Security";
        data.channelId = context.getString(2131755402);
        data.message = "com.telteno.z2.nc.100.subscription";

        return data;
    }

    private NotificationConfig buildSubscriptionWarning()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        // -32 uses its own pair of title and body resources on the subscription channel.
        data.title = context.getString(2131755405);
        data.url = "Acmesoft Mobile Security";
        data.channelId = context.getString(2131755404);
        data.message = "com.telteno.z2.nc.100.subscription";

        return data;
    }

    private NotificationConfig buildSubscriptionTrialNotification()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        data.title = context.getString(2131755403);
        data.url = "Acmesoft Mobile Security";
        data.channelId = context.getString(2131755406);
        data.message = "com.telteno.z2.nc.100.subscription";

        return data;
    }

    private NotificationConfig buildBankingNotification()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        // The same resource serves as both ticker and content text.
        data.title = context.getString(2131755164);
        data.url = "Acmesoft Mobile Security";
        data.channelId = context.getString(2131755164);
        data.message = "com.telteno.z2.nc.080.banking";

        return data;

    }

    private NotificationConfig buildSimpleNotification(Object ... args)
    {
        // Input parameter validation 
        if (context == null || 2 != args.length)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        // Only args[0] is read here, and it is used as both ticker and content text, so it must be
        // a String. args[1] is not read by this builder, but it still reaches NotificationIntents
        // through showNotification.
        data.title = (String)args[0];
        // This content title is the shorter fixed name, the same one showNotification uses as its
        // fallback.
        data.url = "Mobile Security";
        data.channelId = (String)args[0];
        data.message = "com.telteno.z2.nc.090.lifecycle";
        return data;
    }

    private NotificationConfig buildFamilyRulesNotification(int id, Object ... args)
    {
        // Starts from a default body string and the family rules service channel, and lets each
        // code replace the header, body and channel. At the end these are mapped: the header to
        // url, the body to both channelId and tag, and the channel to message; title stays null
        // except for -53. This builder does not check for a null context.
        final NotificationConfig data = new NotificationConfig();
        String message = context.getString(2131755513);
        String channelId = "com.telteno.z2.nc.020.family_rules_service";
        String title = null;
        String header;
        // -53 posts on the important alerts channel with the header as its ticker and no body. No
        // big text style is added, and buildNotification applies its fixed priority.
        if (id == -53)
        {
            header = context.getString(2131755536);
            channelId = "com.telteno.z2.nc.110.important_alerts";
            message = null;
            title = header;
        }
        else if (id == -23)
        {
            // -23 changes only the header. The body and channel keep their defaults.
            header = context.getString(2131755388);
            ActivationState.getInstance();
        }
        else
        {
            switch (id)
            {
                case -47:
                    // -47 replaces the body and moves the notification to the family rules alerts
                    // channel.
                    header = context.getString(2131755565);
                    ActivationState.getInstance();
                    message = context.getString(2131755564);
                    channelId = "com.telteno.z2.nc.030.family_rules_alerts";
                    break;
                case -46:
                    // -46 keeps the default body but posts on the lifecycle channel.
                    header = context.getString(2131755514);
                    channelId = "com.telteno.z2.nc.090.lifecycle";
                    break;
                case -45:
                    // -45 picks its header by sign-in state, then reads the five args by
                    // ParentalRuleField ordinal. A missing element, a null, or a value of another
                    // type makes the indexing, cast or unboxing throw.
                    ApplicationSettings appSettings = ApplicationSettings.isBatchEditing();
                    boolean isSignedIn = appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
                    if (isSignedIn)
                    {
                        header = context.getString(2131755284);
                    }
                    else
                    {
                        header = context.getString(2131755539);
                    }
                    int timeRemaining = ((Integer)args[ParentalRuleField.TIME_REMAINING.ordinal()]).intValue();
                    boolean isTimeLimitEnabled = (Boolean)args[ParentalRuleField.IS_TIME_LIMITS_ENABLED.ordinal()];
                    boolean isBedtimeActive = (Boolean)args[ParentalRuleField.IS_BED_TIME.ordinal()];
                    boolean isDailyLimitEnabled = (Boolean)args[ParentalRuleField.IS_DAILY_LIMIT_ENABLED.ordinal()];
                    // Bedtime is checked first, and only for a signed-in user. When it applies,
                    // the body names the bedtime end time taken from args, and the remaining-time
                    // checks are skipped.
                    if (isSignedIn && isTimeLimitEnabled && isBedtimeActive)
                    {
                        String endTimeOfBedTime = (String)args[ParentalRuleField.END_TIME_OF_BED_TIME.ordinal()];
                        message = context.getString(2131755282, endTimeOfBedTime);
                        channelId = "com.telteno.z2.nc.030.family_rules_alerts";
                        break;
                    }
                    // With the daily limit active and time left, the body shows the remaining
                    // time. Signed-in and signed-out users get different sets of strings.
                    if (isTimeLimitEnabled && isDailyLimitEnabled && timeRemaining > 0)
                    {
                        // timeRemaining is in milliseconds, and integer division drops partial
                        // minutes. For example, 5,400,000 ms is 90 minutes, giving hours 1 and
                        // minutes 30 and the hours-and-minutes string. 3,600,000 ms gives 1 and 0
                        // and the hours-only string. 45 minutes, or anything under one minute,
                        // gives hours 0 and the minutes-only string.
                        int minutesRemaining = timeRemaining / 60000;
                        int hours = minutesRemaining / 60;
                        int minutes = minutesRemaining - (hours * 60);
                        if (isSignedIn)
                        {
                            if (hours == 0)
                            {
                                message = context.getString(2131755286, Integer.valueOf(minutes));
                            }
                            else
                            {
                                if (minutes == 0)
                                {
                                    message = context.getString(2131755285, Integer.valueOf(hours));
                                }
                                else
                                {
                                    message = context.getString(2131755283, Integer.valueOf(hours), Integer.valueOf(minutes));
                                }
                            }
                        }
                        else
                        {
                            if (hours == 0)
                            {
                                message = context.getString(2131755739, Integer.valueOf(minutes));
                            }
                            else
                            {
                                if (minutes == 0)
                                {
                                    message = context.getString(2131755738, Integer.valueOf(hours));
                                }
                                else
                                {
                                    message = context.getString(2131755737, Integer.valueOf(hours), Integer.valueOf(minutes));
                                }
                            }
                        }
                        // Breaking here keeps the service channel, so remaining-time updates stay
                        // at low importance.
                        break;
                    }

                    ActivationState.getInstance();

                    // offer adding ad hoc time once the time is used up
                    if (isTimeLimitEnabled && timeRemaining <= 0)
                    {
                        // The tap target opens password verification with an extra that asks to
                        // add time. FLAG_CANCEL_CURRENT cancels any earlier matching pending
                        // intent with request code 0, so only the newest one can be used.
                        Intent addAdhocTimeIntent = new Intent(context, PasswordVerificationActivity.class);
                        addAdhocTimeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        addAdhocTimeIntent.putExtra("com.telteno.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED", true);
                        PendingIntent addAdhocTimeInt = PendingIntent.getActivity(context, 0, addAdhocTimeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        // The body switches to the time-used-up text, an add-time action is
                        // attached, and the notification moves to the alerts channel.
                        message = context.getString(2131755736);

                        NotificationCompat.Action action = new NotificationCompat.Action(2131165354,
                                context.getText(2131755729), addAdhocTimeInt);
                        data.actions.add(action);

                        channelId = "com.telteno.z2.nc.030.family_rules_alerts";
                    }
                    // When no branch above matched, for example with time limits off, the body
                    // stays the default string and the notification stays on the service channel.
                    break;
                case -44:
                    // -44 attaches an action that opens this app's system details screen,
                    // addressed by a package URI, and posts on the browsing channel.
                    Intent intentDeviceAdminSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intentDeviceAdminSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intentDeviceAdminSettings.setData(Uri.fromParts("package", context.getPackageName(), null));
                    PendingIntent deviceAdminSettings = PendingIntent.getActivity(context, 0, intentDeviceAdminSettings, PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationCompat.Action actionObject = new NotificationCompat.Action(2131165545, context.getText(2131755499), deviceAdminSettings);
                    data.actions.add(actionObject);
                    header = context.getString(2131755336);
                    channelId = "com.telteno.z2.nc.060.browsing";
                    break;
                default:
                    // createNotificationData sends only the six handled codes here, so this
                    // default is not reached from that path. If reached, it leaves both header and
                    // channel null.
                    channelId = null;
                    header = null;
                    break;
            }
        }

        // tag is given the same text as the body, so the expanded view repeats the content text,
        // or is skipped when the body is null.
        data.url = header;
        data.channelId = message;
        data.tag = message;
        data.message = channelId;
        data.title = title;

        return data;
    }

    private NotificationConfig buildGenericLifecycleNotification()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        // No ticker is set here; the body is a single string resource.
        data.title = null;
        data.url = "Acmesoft Mobile Security";
        data.channelId = context.getString(2131755662);
        data.message = "com.telteno.z2.nc.090.lifecycle";

        return data;
    }

    private NotificationConfig buildSubscriptionAlertNotification()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        data.title = null;
        data.url = "Acmesoft Mobile Security";

        // The body is formatted with the short fixed product name.
        String channelId = context.getString(2131755519, "Mobile Security");
        data.channelId = channelId;
        data.message = "com.telteno.z2.nc.100.subscription";

        return data;
    }

    private NotificationConfig buildPushNotification(Object ... args)
    {
        // Input parameter validation 
        if (context == null || 2 != args.length)
        {
            return null;
        }

        // args[0] must be a PushNotificationMessage; its title becomes the content title and its
        // body the content text. args[1] is not read here, although the count check requires it.
        // title is never set, so the ticker keeps whatever NotificationConfig starts with.
        PushNotificationMessage message = (PushNotificationMessage)args[0];

        NotificationConfig data = new NotificationConfig();
        data.url = message.title;
        data.channelId = message.body;
        data.message = "com.telteno.z2.nc.090.lifecycle";

        return data;
    }

    private NotificationConfig buildSubscriptionReminder()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        data.title = null;
        // Here the content title itself comes from a formatted resource instead of the fixed
        // product name.
        data.url = context.getString(2131755628, "Mobile Security");
        data.channelId = context.getString(2131755627);
        data.message = "com.telteno.z2.nc.100.subscription";

        return data;
    }

    private NotificationConfig buildLifecycleWarning()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        data.title = null;
        data.url = "Acmesoft Mobile Security";

        // The body is formatted with the full fixed product name, and the notification posts on
        // the lifecycle channel.
        String channelId = context.getString(2131755376, "Acmesoft Mobile Security");
        data.channelId = channelId;
        data.message = "com.telteno.z2.nc.090.lifecycle";

        return data;
    }

    private NotificationConfig buildLifecycleStatusNotification()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        data.title = null;
        // Both the content title and the body come from resources, and the body has a name
        // inserted.
        data.url = context.getString(2131755447);
        data.channelId = context.getString(2131755451, "Acmesoft Mobile Security");
        data.message = "com.telteno.z2.nc.090.lifecycle";
        return data;
    }

    private NotificationConfig buildLifecycleDetailNotification()
    {
        if (context == null)
        {
            return null;
        }

        NotificationConfig data = new NotificationConfig();
        data.title = null;
        // Unlike the other builders, this one sets tag instead of channelId. The text appears
        // through the big text style, and the collapsed content text keeps NotificationConfig's
        // starting value.
        data.url = context.getString(2131755144);
        data.tag = context.getString(2131755142, "Acmesoft Mobile Security");
        data.message = "com.telteno.z2.nc.090.lifecycle";

        return data;
    }

    private static void applyNotificationFlags(NotificationConfig data, int notificationId)
    {
        // Sets requestCode, which showNotification writes into Notification.flags as a bitmask.
        // For some codes it also sets flags, which buildNotification uses as the priority. Codes
        // without a case, such as -53, -45 or -2, take the default of requestCode 16 and flags 1.
        // Cases that set only requestCode keep whatever flags value the config already held.
        switch (notificationId)
        {
        case -6:
        case -9:
            // The value 50 is 32 + 16 + 2, so these codes combine three flag bits. The value 48
            // below is 32 + 16.
            data.requestCode = 50;
            break;
        case -47:
        case -5:
            // -47 and -5 also set their priority to 1.
            data.requestCode = 48;
            data.flags = 1;
            break;
        case -7:
        case -10:
        case -41:
        case -30:
        case -27:
            data.requestCode = 16;
            break;
        case -18:
            data.requestCode = 20;
            break;
        case -14:
        case -13:
            // The browsing codes carry only the single flag bit 2, with no other bits set.
            data.requestCode = 2;
            break;
        case -51:
        case -50:
        case -49:
            // Three lifecycle codes carry only the bit 32. -52 is not among them, so it falls to
            // the default.
            data.requestCode = 32;
            break;
        default:
            data.requestCode = 16;
            data.flags = 1;
            break;
        }
    }
}
