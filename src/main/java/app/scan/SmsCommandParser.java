/*
 * Finds a signed remote command in SMS text. Markers are searched in a fixed order: LOCK#, WIPE#,
 * OPEN#, ALRM#, LOCA#, PUSH#. The first one found selects the text from its last occurrence. That
 * text, split on '#', must have exactly expectedParts pieces. Three-part commands need a Base64
 * HMAC of "CMD#arg#", keyed by a Base64 value from update information, and matching ones go to
 * AntiTheftCommandSender. Two-part messages are matched against a signature of each fixed command
 * name, and any mismatch returns null.
 */
package app.scan;

import android.content.Context;

import com.telteno.common.Hmac;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Locale;

public final class SmsCommandParser {
  /**
   * This holds the only command name accepted in the two-part form.
   */
  private static final String[] COMMANDS = {"cmd_update"};

  public static String parseCommand(Context context, String message, int expectedParts) {
    String prefix;
    String command;
    if (message != null) {
      String upperMessage = message.toUpperCase(Locale.US);
      // The search ignores case, but the substring keeps its original case. Example: "hi
      // lock#123#sig" gives "lock#123#sig". A message holding both LOCK# and WIPE# is treated as
      // lock.
      if (upperMessage.contains("LOCK#")) {
        String marker = "LOCK#";
        command = message.substring(upperMessage.lastIndexOf(marker)).trim();
        prefix = marker;
      } else if (upperMessage.contains("WIPE#")) {
        String marker = "WIPE#";
        command = message.substring(upperMessage.lastIndexOf(marker)).trim();
        prefix = marker;
      } else if (upperMessage.contains("OPEN#")) {
        ActivationState.getInstance();
        String marker = "OPEN#";
        command = message.substring(upperMessage.lastIndexOf(marker)).trim();
        prefix = marker;
      } else if (upperMessage.contains("ALRM#")) {
        String marker = "ALRM#";
        command = message.substring(upperMessage.lastIndexOf(marker)).trim();
        prefix = marker;
      } else if (upperMessage.contains("LOCA#")) {
        String marker = "LOCA#";
        command = message.substring(upperMessage.lastIndexOf(marker)).trim();
        prefix = marker;
      } else if (upperMessage.contains("PUSH#")) {
        String marker = "PUSH#";
        command = message.substring(upperMessage.lastIndexOf(marker)).trim();
        prefix = marker;
      } else {
        prefix = null;
        command = null;
      }
    } else {
      prefix = null;
      command = null;
    }
    if (command == null) {
      return null;
    }
    // split drops trailing empty strings, so "LOCK#123#" gives two parts, not three.
    String[] parts = command.split("#");
    if (parts.length != expectedParts) {
      return null;
    }
    if (parts.length == 3) {
      // The third part is an HMAC over the command and its argument
      String signedPart = parts[0] + "#" + parts[1] + "#";
      // The signature must equal the third part exactly. It is computed over the original-case
      // text.
      if (!Base64Codec.encodeToString(Hmac.compute(Base64Codec.decodeToBytes(FsmsUpdateInformation.getInstance(context).getInfoXmlValue(11)), signedPart.getBytes())).equals(parts[2])) {
        return null;
      }
      // The prefix keeps its case, for example "lock#". Callers uppercase it before comparing.
      String commandPrefix = parts[0] + "#";
      String argument = parts[1];
      String signature = parts[2];
      AntiTheftManager antiTheftManager = AntiTheftManager.getInstance();
      if (commandPrefix.equalsIgnoreCase("LOCK#")) {
        new AntiTheftCommandSender(antiTheftManager.context).update(argument, signature);
        return commandPrefix;
      } else if (commandPrefix.equalsIgnoreCase("WIPE#")) {
        new AntiTheftCommandSender(antiTheftManager.context).store(argument, signature);
        return commandPrefix;
      } else if (commandPrefix.equalsIgnoreCase("OPEN#")) {
        new AntiTheftCommandSender(antiTheftManager.context).delete(argument);
        return commandPrefix;
      } else if (commandPrefix.equalsIgnoreCase("LOCA#")) {
        new AntiTheftCommandSender(antiTheftManager.context).remove(argument);
        return commandPrefix;
      } else if (!commandPrefix.equalsIgnoreCase("ALRM#")) {
        return null;
      } else {
        new AntiTheftCommandSender(antiTheftManager.context).put(argument, signature);
        return commandPrefix;
      }
    } else if (parts.length == 2) {
      // The first part is not checked. A match returns the command name itself, for example
      // "cmd_update".
      for (String candidate : COMMANDS) {
        if (Base64Codec.encodeToString(Hmac.compute(Base64Codec.decodeToBytes(FsmsUpdateInformation.getInstance(context).getInfoXmlValue(11)), candidate.getBytes())).equals(parts[1])) {
          return candidate;
        }
      }
      return null;
    } else {
      return null;
    }
  }
}
