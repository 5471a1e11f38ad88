/*
 * Base for scanned files: it holds the File and a detected flag, computes each hash on first
 * request and caches it for later calls. A null hash result is not cached, so it is computed again
 * next time.
 */
package app.scan;

import java.io.File;

public abstract class ScanTarget
{
    private String md5Hash = null;
    private String sha256Hash = null;
    protected final File file;
    protected boolean detected = false;

    protected ScanTarget(File file)
    {
        this.file = file;
    }

    public final String getSha256()
    {
        if (sha256Hash == null)
        {
            sha256Hash = FileHasher.sha256File(file);
        }

        return sha256Hash;
    }

    public abstract FileType getFileType();

    public final boolean isReadableFile()
    {
        return ((file != null) && file.exists() && file.isFile() &&
                file.canRead());
    }

    public final boolean isDetected()
    {
        return detected;
    }

    public final long getSize()
    {
        // File.length gives 0 for a missing file, so this cannot tell an empty file from an absent
        // one.
        return file.length();
    }

    public final String getMd5()
    {
        if (md5Hash == null)
        {
            md5Hash = FileHasher.sha1File(file);
        }

        return md5Hash;
    }

    public final String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }

    /**
     * Compares against the value cached by getMd5, which comes from FileHasher.sha1File; a null
     * argument or a failed hash gives false.
     */
    protected final boolean matchesHash(String hashStr)
    {
        if (hashStr == null)
        {
            return false;
        }

        if (md5Hash == null)
            md5Hash = FileHasher.sha1File(file);
        if (md5Hash == null) return false;
        return md5Hash.equals(hashStr);
    }

    public enum FileType
    {
        UNKNOWN,
        APK,
        EICAR,
        ONLINE_PRECOGNIZED
    }


}
