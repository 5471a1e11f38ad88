/*
 * Pulls an activation code out of the installed APK's file name when the activation type asks for
 * it. Each code-shaped run in the name goes to ActivationCodeValidator, and the first valid one is
 * returned normalized.
 */
package com.telteno.ms.activation;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.scan.ActivationCodeValidator;

/**
 * Finds a subscription code for an activation type that carries it outside the app: for
 * ACTIVATION_TYPE_APK_FILE_NAME the code is part of the installed APK's file name (preloaded
 * builds are named after their code).
 */
public final class ActivationKeyFetcher {
    /**
     * Three groups of four letters or digits with optional hyphens, so ABCD-EFGH-1234 and
     * ABCDEFGH1234 both match.
     */
    private static final Pattern CODE = Pattern.compile("[0-9A-Za-z]{4}-?[0-9A-Za-z]{4}-?[0-9A-Za-z]{4}");

    private ActivationKeyFetcher() {
    }

    /**
     * The valid code that the activation type yields, normalized, or null.
     */
    public static String fetchKey(String activationType) {
        if (!"ACTIVATION_TYPE_APK_FILE_NAME".equals(activationType)) {
            return null;
        }
        String fileName = new File(MobileSecurityApplication.getInstance().getApplicationInfo().sourceDir).getName();
        Matcher matcher = CODE.matcher(fileName);
        // A match that fails validation does not stop the search; find resumes after its end.
        while (matcher.find()) {
            if (ActivationCodeValidator.isValid(matcher.group())) {
                return ActivationCodeValidator.normalize(matcher.group());
            }
        }
        return null;
    }
}
