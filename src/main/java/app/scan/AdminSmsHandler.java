/*
 * Checks whether an incoming SMS is a signed anti-theft admin command and reports which one it
 * was. This only happens while the finder or parental-control flag resources are on. The trimmed
 * text goes to SmsCommandParser, which expects three '#'-separated parts. A non-empty result is
 * mapped to a tracking label. AntiTheftManager adds this lazily created singleton as a validator
 * and removes it again.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.tracking.TrackingHelper;

import java.util.Locale;

public final class AdminSmsHandler implements ContextValidator {
  private static AdminSmsHandler instance;

  public static AdminSmsHandler getInstance() {
    if (instance == null) {
      instance = new AdminSmsHandler();
    }
    return instance;
  }

  private AdminSmsHandler() {
  }

  @Override
  public final boolean validate(Context context, String message) {
    // The message text is read back below through this object's password field.
    PasswordValidator passwordValidator = new PasswordValidator(message, (byte) 0);
    FeatureFlag finder = FeatureFlag.FINDER;
    // A flag counts as on when either of its two boolean resources is true. Parental control is
    // only consulted when finder is off.
    boolean isFinderFeatureEnabled = context.getResources().getBoolean(finder.labelResId)
        || context.getResources().getBoolean(finder.summaryResId);
    if (!isFinderFeatureEnabled) {
      FeatureFlag parentalControl = FeatureFlag.PARENTAL_CONTROL;
      isFinderFeatureEnabled = context.getResources().getBoolean(parentalControl.labelResId)
          || context.getResources().getBoolean(parentalControl.summaryResId);
    }
    if (!isFinderFeatureEnabled) {
      return false;
    }
    String body = passwordValidator.password.trim();
    if (TextUtils.isEmpty(body)) {
      return false;
    }
    // With three expected parts, this returns the command prefix (for example "lock#") only after
    // its signature matched, and the parser has already dispatched the command.
    String command = SmsCommandParser.parseCommand(context, body, 3);
    if (TextUtils.isEmpty(command)) {
      return false;
    }
    // The match ignores case, so "lock#" yields "lock". "OPEN#" is reported as "reset". An
    // unmatched prefix is tracked with an empty label, and the method still returns true.
    String commandName = "locate";
    if (!command.toUpperCase(Locale.US).equals("LOCA#")) {
      commandName = "lock";
      if (!command.toUpperCase(Locale.US).equals("LOCK#")) {
        commandName = "wipe";
        if (!command.toUpperCase(Locale.US).equals("WIPE#")) {
          commandName = "reset";
          if (!command.toUpperCase(Locale.US).equals("OPEN#")) {
            commandName = "alarm";
            if (!command.toUpperCase(Locale.US).equals("ALRM#")) {
              commandName = "";
            }
          }
        }
      }
    }
    TrackingHelper.getInstance().trackEvent(18, "admin_IP", commandName);
    return true;
  }
}
