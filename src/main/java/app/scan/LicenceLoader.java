/*
 * Locates a licence XML file, makes a readable temporary copy when the file is the encrypted
 * variant, and extracts the activation key, with LicenceInfo reporting the outcome. The search
 * runs through the listed storage volumes, then primary external storage, then the public
 * Downloads folder, first for licence.xml and then for FS76_licence.xml. The class also serves as
 * a database callback that records the next request time for a transport context, using the values
 * given to its two-argument constructor. The static licence methods do not use those fields.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class LicenceLoader implements DatabaseQueries.QueryCallback {

    /**
     * Only apply reads these fields. The no-argument constructor leaves transportContext null, so
     * apply needs the two-argument one.
     */
    private long nextRequestMs;
    private TransportContext transportContext;

    /**
     * status is 0 when no file is found, 1 on error, 2 for a plain file and 3 for a decrypted
     * file. path and key are set only for 2 and 3.
     */
    public static final class  LicenceInfo
    {
        public int status;
        public String path;
        public String key;
        LicenceInfo(int s, String p, String k){status=s; path=p; key=k;}
    }

    public LicenceLoader() {
    }

    public static String readKey(Context context)
    {
        LicenceInfo li = loadLicence(context, StorageContext.LICENCE_BYPASS_PATH);
        // Only status 2 counts here, so a key taken from a decrypted file (status 3) yields null.
        if(li.status == 2) // found
            return li.key;
        return null;
    }

    /**
     * With a non-null loadPath there is no search, and the file is read as plain XML with status
     * 2.
     */
    public static LicenceInfo loadLicence(Context context, String loadPath)
    {    
        String licName="licence.xml";

        String lp = loadPath; // loadPath stays constant
        int ld = 2; // we assume unencrypted at this point
        
        if (lp == null) {
            lp = findLicenceFile(context, licName);
            if (lp == null) {
                // try FS76_licence
                licName = "FS76_licence.xml";
                // Only the FS76 file name is treated as encrypted. A found licence.xml stays
                // plain.
                lp = findLicenceFile(context, licName);
                if (lp == null) {
                    return new LicenceInfo(0, null, null ); // not found
                }

                ld = 3; // encrypted
            }
        }

        File file;
        if (ld == 3) {
            // The decrypted text goes to a temporary file, but the returned path is still the
            // original lp.
            file = encryptLicenceToTemp(context, lp);
            if (file == null) {
                return new LicenceInfo(1, null, null ); // error
            }
        }
        else {
            file = new File(lp);
            if (!file.exists()) {
                return new LicenceInfo(1, null, null ); // error
            }
        }

        XmlDocument document = new XmlDocument(file);

        // A document that failed to parse has no dom and counts as an error.
        if (!(document.dom != null))
            return new LicenceInfo(1, null, null ); // error

        String key = document.evaluate("fsimport/fsmav/key");
        // normalize is applied only to keys that pass isValid, and an empty or missing key is
        // rejected just below.
        boolean keyValid = key != null && key.length() > 0 && ActivationCodeValidator.isValid(key);
        if (keyValid)
            key = ActivationCodeValidator.normalize(key);

        if (key == null || key.isEmpty())
            return new LicenceInfo(1, null, null ); // error

        return new LicenceInfo(ld, lp, key );
    }

    /**
     * The first path that exists as a regular file wins, and null means none of the three places
     * had it.
     */
    private static String findLicenceFile(Context context, String filename) {
        for (final StorageVolumeInfo info : StorageVolumeInfo.listStorages(context)) {
            String fullPath = info.getFile() + "/" + filename;
            File file = new File(fullPath);
            if (file.exists() && file.isFile()) {
                return fullPath;
            }
        }

        String externalStorageState = Environment.getExternalStorageState();

        // Return files from local storage
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED) || externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            String fullPath = StorageContext.getExternalStoragePath() + "/" + filename;
            File file = new File(fullPath);
            if (file.exists() && file.isFile()) {
                return fullPath;
            }
        }

        // Return downloads folder files, if any
        File fileDirectoryDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (fileDirectoryDownloads != null && fileDirectoryDownloads.exists()) {
            String fullPath = fileDirectoryDownloads.getPath() + "/" + filename;
            File file = new File(fullPath);
            if (file.exists() && file.isFile()) {
                return fullPath;
            }
        }

        // Not found
        return null;
    }

    /**
     * Reads the file, decrypts it with a key built from the device's ANDROID_ID plus a fixed
     * suffix, and writes the text to a new temporary file in the app's files directory. Any
     * exception leaves the result null.
     */
    private static File encryptLicenceToTemp(Context context, String path) {
        File result = null;

        File encOldFile = new File(path);
        if(encOldFile.exists() && encOldFile.canRead())
        {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try
            {
                final int bufSize = 2048;
                byte[] strLic = new byte[bufSize];
                fis = new FileInputStream(encOldFile);
                // A single read of up to 2048 bytes is made, so only what this call returns is
                // decrypted.
                int bytesRead = fis.read(strLic);
                if(bytesRead > 0)
                {
                    // Resolve decryption key
                    String eid = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    final String cryptKey = eid + "KEY_SALT_PLACEHOLDER";
                    AesStringCipher aesCipher = new AesStringCipher(cryptKey);
                    String licString = aesCipher.decryptString(new String(strLic, 0, bytesRead));

                    // The suffix has no dot, so the file name ends in "xml" directly, such as
                    // license123xml.
                    File tempFile = File.createTempFile("license", "xml", context.getFilesDir());
                    fos = new FileOutputStream(tempFile);
                    fos.write(licString.getBytes());
                    result = tempFile;
                }
            }
            catch (Exception e) {
                // Tuntematon exception
            } finally {
                // Both streams are closed here whatever happened, and close failures are ignored.
                if (fis != null)
                    try { fis.close(); } catch (IOException ex) { ex.getMessage(); }
                if (fos != null)
                    try { fos.close(); } catch (IOException ex) { ex.getMessage(); }
            }
        }

        return result;
    }

    public LicenceLoader(long nextRequestMs, TransportContext transportContext) {
        this.nextRequestMs = nextRequestMs;
        this.transportContext = transportContext;
    }

    @Override
    public final Object apply(Object obj) {
        // An insert happens only when the update matched no row, so repeated calls for one backend
        // and priority refresh a single row. The callback always returns null.
        long requestMs = this.nextRequestMs;
        TransportContext backendContext = this.transportContext;
        SQLiteDatabase database = (SQLiteDatabase) obj;

        ContentValues contentValues = new ContentValues();
        contentValues.put("next_request_ms", Long.valueOf(requestMs));
        if (database.update("transport_contexts", contentValues, "backend_name = ? and priority = ?", new String[]{backendContext.getBackendName(), String.valueOf(PriorityMapping.toInt(backendContext.getPriority()))}) <= 0) {
            // The key columns are added to the same values, so the inserted row matches the
            // update's WHERE clause. Priority goes through PriorityMapping in both places.
            contentValues.put("backend_name", backendContext.getBackendName());
            contentValues.put("priority", Integer.valueOf(PriorityMapping.toInt(backendContext.getPriority())));
            database.insert("transport_contexts", null, contentValues);
        }
        return null;
    }
}
