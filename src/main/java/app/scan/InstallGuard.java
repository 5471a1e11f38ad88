/*
 * Runs a throttled self-check of the app's installation, given a context and the activity that
 * would host a dialog. verifyInstall returns early unless more than five minutes have passed since
 * lastCheckMillis, then stamps the time and runs its checks. Every string it compares or reports
 * comes from decodeString, which reads the shared charTable and xorKey that initTables fills from
 * the static initializer. A failed IntegrityUtil.checkValue comparison sends a tracking event,
 * clears the throttle and shows dialog 114. A package name that differs from the expected decoded
 * one is reported, and after a 20-second sleep the process is killed.
 */
package app.scan;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.AppDialog;

public final class InstallGuard {

    /**
     * Source characters for decodeString, which reads them at offset plus index.
     */
    private static char[] charTable;
    /**
     * Mixed with each character index in decodeString.
     */
    private static long xorKey;

    static int stepCounter = 1;

    // Epoch millis of the last check.
    static long lastCheckMillis;
    static int stepIndex;

    static {
        initTables();
        lastCheckMillis = 0;
        stepIndex = (stepCounter + 69) % 128;
        if (stepIndex % 2 != 0) {
        }
    }

    public static void verifyInstall(final Context context, final FragmentActivity activity) {
        // Throttle: only run if more than 5 minutes passed since the last check.
        if (System.currentTimeMillis() - lastCheckMillis <= 300000) {
            return;
        }
        stepCounter = (stepIndex + 19) % 128;
        if (stepCounter % 2 == 0) {
        }
        // The time is stamped before the checks run, so the next call waits five minutes unless
        // the mismatch path below resets it.
        lastCheckMillis = System.currentTimeMillis();

        decodeString(16, 0, (char) 38173).intern();
        decodeString(18, 16, (char) 0).intern();

        boolean isUnexpectedInstaller = isUnexpectedInstaller();
        // A true result maps to 27; only that value leads to the checkValue calls, while 48 just
        // decodes two strings.
        int unexpectedInstallerFlag = isUnexpectedInstaller ? 27 : 48;
        if (unexpectedInstallerFlag != 27) {
            decodeString(16, 0, (char) 38173).intern();
            decodeString(24, 191, (char) 0).intern();
        } else {
            int packageInfo = IntegrityUtil.checkValue(context, decodeString(95, 34, (char) 0).intern());
            // A checkValue result of 5873456 counts as a match here, and the second constant is
            // then not checked.
            if (5873456 == packageInfo) {
                decodeString(16, 0, (char) 38173).intern();
                decodeString(28, 163, (char) 16253).intern();
            } else {
                // The flag is 1 only when the second result is not 5873456; XOR with 1 then gives
                // 0, which selects the mismatch branch.
                int mismatchFlag = 5873456 != IntegrityUtil.checkValue(context, decodeString(95, 334, (char) 0).intern()) ? 1 : 0;
                if ((mismatchFlag ^ 1) == 0) {
                    // Mismatch: report it, reset the throttle and show the dialog.
                    decodeString(16, 0, (char) 38173).intern();
                    decodeString(41, 257, (char) 50879).intern();
                    TrackingHelper.getInstance().trackEvent(62, decodeString(17, 215, (char) 10826).intern());
                    // With the stamp at 0, the next verifyInstall call runs the checks again at
                    // once, unless the dialog's dismissal sets a new time.
                    lastCheckMillis = 0;
                    AppDialog.showDialog(114, null, null, activity, new AppDialog.IDialogListener() {
                        @Override
                        public final void onDialogDismissed(int i, String str) {
                            // Only dismissal code 2 restarts the five-minute window; other codes
                            // and cancellation leave the stamp at 0.
                            if (i == 2) {
                                lastCheckMillis = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public final void onDialogCancelled(int i, String str) {
                        }
                    });
                } else {
                    decodeString(16, 0, (char) 38173).intern();
                    decodeString(34, 129, (char) 43373).intern();
                }
            }
        }

        // Check the app's own package name against the expected one.
        String packageName = context.getPackageName();
        if (!packageName.equals(decodeString(17, 215, (char) 10826).intern())) {
            decodeString(16, 0, (char) 38173).intern();
            decodeString(25, 232, (char) 0).intern();
            // Event 63 carries both the expected decoded name and the actual package name.
            TrackingHelper.getInstance().trackEvent(63, decodeString(17, 215, (char) 10826).intern(), packageName);
            try {
                // This blocks the calling thread for 20 seconds; an interrupt only prints its
                // trace and still leads to the kill.
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Kills this app's own process, and System.exit then ends the VM.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            stepIndex = (stepCounter + 95) % 128;
            if (stepIndex % 2 == 0) {
            }
        }

        context.getPackageManager().getInstallerPackageName(decodeString(17, 215, (char) 10826).intern());

        isUnexpectedInstaller();
    }

    /**
     * Returns true when the two decoded constants differ as strings.
     */
    private static boolean isUnexpectedInstaller() {
        stepIndex = (stepCounter + 75) % 128;
        if (stepIndex % 2 != 0) {
        }
        // Compare two decoded constants.
        boolean differs = !decodeString(36, 298, (char) 0).intern()
                .equals(decodeString(95, 34, (char) 0).intern()) ? true : false;
        if (differs) {
            stepCounter = (stepIndex + 113) % 128;
            if (stepCounter % 2 == 0) {
            }
            return true;
        }
        return false;
    }

    /**
     * XOR cipher.
     */
    private static String decodeString(int length, int offset, char key) {
        stepIndex = (stepCounter + 69) % 128;
        if (stepIndex % 2 != 0) {
        }
        // For i = 0 the XOR branch reduces to charTable[offset] ^ key, because 0 * xorKey is 0;
        // stepIndex does not change inside the loop, so one branch is taken for every character.
        char[] result = new char[length];
        int i = 0;
        stepCounter = (stepIndex + 11) % 128;
        if (stepCounter % 2 != 0) {
        }
        while (i < length) {
            stepCounter = (stepIndex + 55) % 128;
            if (stepCounter % 2 == 0) {
                result[i] = (char) ((charTable[offset * i] + ((long) i + xorKey)) / (long) key);
                i += 2;
            } else {
                result[i] = (char) (charTable[offset + i] ^ ((long) i * xorKey ^ (long) key));
                i++;
            }
        }
        return new String(result);
    }

    /**
     * This must run before any decodeString call; the static initializer calls it first.
     */
    static void initTables() {
        charTable = new char[]{};
        xorKey = 3929664329616039492L;
    }
}
