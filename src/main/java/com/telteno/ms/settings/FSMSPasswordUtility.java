/*
 * Checks and sets the shared master password in the settings store. The stored form is chosen by
 * the SHARED_MASTER_PASSWORD_TYPE integer. The remote-settings form holds a Base64 16-byte
 * PBKDF2-HMAC-SHA1 value and a separate Base64 salt, and is checked by deriving the key here with
 * 2500 iterations. Any other type is checked through PasswordHasher against a "<salt>:<hash>"
 * string. setMasterPassword decides which form is written, and hasMasterPassword only tests that
 * the stored string is non-empty.
 */
package com.telteno.ms.settings;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.scan.PasswordHasher;
import app.scan.SecureStorage;

public class FSMSPasswordUtility {

    /**
     * Returns false for null input. It also returns false on any exception during remote
     * derivation, so a missing or malformed stored salt or hash reads as a wrong password.
     */
    public static boolean verifyMasterPassword(String inputPassword) {
        if (inputPassword == null) {
            return false;
        }

        final SecureStorage applicationSettings = ApplicationSettings.isBatchEditing();

        Number remotePasswordIndex =
            applicationSettings.getInt(
                ApplicationSettings.Key.SHARED_MASTER_PASSWORD_TYPE);
        // Only an exact match with the remote-format ordinal selects the derivation below. A
        // missing type or any other value, including the default type written by
        // setMasterPassword, goes to PasswordHasher.
        final boolean remotePasswordCheck = (remotePasswordIndex != null) && (remotePasswordIndex.intValue() ==
            ApplicationSettings.SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal());
        if (remotePasswordCheck) {
            try {
                // The raw UTF-8 bytes serve as the HMAC key without trimming, unlike the default
                // branch, which trims the input.
                final byte[] password = inputPassword.getBytes("UTF-8");
                final byte[] salt = Base64.decode(applicationSettings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT), Base64.DEFAULT);
                final byte[] value = Base64.decode(applicationSettings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD), Base64.DEFAULT);

                final int ITERATIONS = 2500;
                final int BLOCK_SIZE = 16;

                final int blockIndexLeft = 4;
                final byte[] blockIndex = new byte[blockIndexLeft];
                byte[] block = new byte[BLOCK_SIZE];

                Mac prf = Mac.getInstance("HmacSHA1");
                SecretKeySpec spec = new SecretKeySpec(password, "HmacSHA1");
                // PBKDF2 with HMAC-SHA1 as the PRF: a single block (index 1),
                // truncated to the first 16 of its 20 bytes.
                int dkLen = BLOCK_SIZE;
                int i = 1; // block counter for the derived key
                while (dkLen != 0) {
                    prf.init(spec);

                    prf.update(salt);

                    // Big-endian four-byte block index: for i = 1 this gives 00 00 00 01, which is
                    // appended after the salt to form U1 = HMAC(password, salt || INT(1)).
                    blockIndex[0] = (byte) ((i >> 24) & 0xFF);
                    blockIndex[1] = (byte) ((i >> 16) & 0xFF);
                    blockIndex[2] = (byte) ((i >> 8) & 0xFF);
                    blockIndex[3] = (byte) (i & 0xFF);

                    prf.update(blockIndex);

                    byte[] uPrev = prf.doFinal();
                    // u is a separate copy, so the next HMAC input is not shared with the array
                    // returned by doFinal.
                    byte[] u = uPrev.clone();

                    // The 20-byte HMAC-SHA1 output is cut to its first 16 bytes, and the running
                    // XOR in block covers only these 16.
                    System.arraycopy(uPrev, 0, block, 0, BLOCK_SIZE);

                    prf.init(spec);

                    // The first iteration is done above, the remaining ones here.
                    for (int ci = 1; ci < ITERATIONS; ci ++) {
                        prf.update(u);

                        u = prf.doFinal().clone();

                        xorBlocks(block, u);

                        prf.init(spec); // Reset
                    }
                    prf.doFinal();
                    i++;
                    dkLen -= BLOCK_SIZE;
                }

                // block now holds U1 XOR U2 ... XOR U2500 over 16 bytes, so the stored value
                // matches only if it decodes to exactly these 16 bytes.
                return Arrays.equals(block, value);
            } catch (Exception e) {
                return false;
            }
        } else {
            // Default form: the stored string is handed to PasswordHasher with the input trimmed,
            // the same trim applied when the password is set.
            return PasswordHasher.verify(
                applicationSettings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD),
                inputPassword.trim()
            );
        }
    }

    public static boolean setMasterPassword(String newPassword, String oldPassword) {
        ApplicationSettings applicationSettings = ApplicationSettings.isBatchEditing();
        // Both arguments null clears the password; a null old password with a non-null new one
        // sets a fresh default-form password.
        if (newPassword == null && oldPassword == null) {
            // No password at all: clear the stored one.
            applicationSettings.putBoolean(ApplicationSettings.Key.SHARED_MASTER_PASSWORD, true);
            applicationSettings.storeValue(ApplicationSettings.Key.SHARED_MASTER_PASSWORD, (String) null);
            return true;
        } else if (oldPassword == null) {
            // We just set the password since it does not exist previously:
            applicationSettings.beginBatchEdit();
            try {
                String plainPassword = newPassword.trim();

                // Each new password gets a fresh 16-byte salt, so equal passwords produce
                // different stored strings.
                byte[] newSalt = SecureRandom.getSeed(16);
                byte[] encryptedNewPassword =
                    PasswordHasher.hash(newSalt, plainPassword);
                String saltEncoded =
                    PasswordHasher.encode(newSalt);

                applicationSettings.putString(
                    ApplicationSettings.Key.SHARED_MASTER_PASSWORD,
                    // Stored as "<salt>:<password>".
                    saltEncoded + ":" +
                    PasswordHasher.encode(encryptedNewPassword)
                );

                // Marking the type as default makes verifyMasterPassword use the PasswordHasher
                // branch for this value.
                applicationSettings.putInt(
                    ApplicationSettings.Key.SHARED_MASTER_PASSWORD_TYPE,
                    ApplicationSettings.SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal()
                );

                applicationSettings.notifyPendingChanges();
            } catch (Exception e) {
                // Any exception while hashing or storing cancels the batch begun above instead of
                // notifying pending changes.
                applicationSettings.cancelBatchEdit();
            }
            return true;
        } else {
            // A non-null second argument is the remote-settings form (MasterPwdRemoteHandler): the
            // first argument is then the Base64 PBKDF2 hash and the second its Base64 salt, stored
            // as given for verifyMasterPassword's remote branch.
            return applicationSettings.saveSharedPassword(newPassword, oldPassword);
        }
    }

    /**
     * True for any non-empty stored string, whichever form it holds.
     */
    public static boolean hasMasterPassword() {
        String password = ApplicationSettings.isBatchEditing()
            .getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD);
        return password != null && password.length() > 0;
    }

    /**
     * XORs the first 16 bytes of u into block in place; both arrays must hold at least 16 bytes.
     */
    private static void xorBlocks(byte[] block, byte[] u) {
        for (int j = 0; j < 16; j++) {
            block[j] ^= u[j];
        }
    }
}
