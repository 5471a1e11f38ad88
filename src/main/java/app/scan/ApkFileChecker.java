/*
 * Runs byte-level and archive-level checks on a single file. The first check looks for a fixed
 * marker, or one of two known images of fixed size. The second asks whether the file opens as a
 * ZIP containing both META-INF/MANIFEST.MF and AndroidManifest.xml. The third asks whether the
 * file starts with the ZIP local-header signature. The marker is built once in the static
 * initializer. isKnownSample compares the file start against it and hands the remaining bytes to
 * isTrailingWhitespaceOnly. Every method opens and closes its own stream, so calls share only the
 * two constant arrays, and the boolean checks turn open or read failures into false.
 */
package app.scan;

import com.telteno.ufo.util.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A class which provides some file utility functions.
 *
 * The methods inside this class perform miscellaneous file system tasks.
 */
public final class ApkFileChecker
{
    /**
     * Marker bytes built at class load. Its length is also the smallest file size isKnownSample
     * accepts and the length of the prefix it compares.
     */
    private static final byte[] encodedMarker;

    static {
        final byte[] encodedData =
            {
                0x30, 0x67, 0x1c, 0x11, 0x7d, 0x52, 0x01, 0x2d, 0x0a, 0x39,
                0x5c, 0x0e, 0x03, 0x6a, 0x75, 0x42, 0x75, 0x44, 0x0a, 0x3c,
                0x41, 0x65, 0x10, 0x73, 0x04, 0x40, 0x3c, 0x48, 0x1f, 0x2b,
                0x2b, 0x13, 0x01, 0x1d, 0x7e, 0x23, 0x00, 0x22, 0x1e, 0x23,
                0x3a, 0x16, 0x7e, 0x71, 0x63, 0x23, 0x08, 0x3a, 0x13, 0x30,
                0x3d, 0x01, 0x7e, 0x64, 0x68, 0x24, 0x15, 0x41, 0x1c, 0x2b,
                0x24, 0x17, 0x72, 0x14, 0x65, 0x5c, 0x09, 0x46
            };

        final byte[] key = {104, 82, 83, 48, 45, 119, 65, 108, 90, 98};

        byte[] decoded = new byte[encodedData.length];

        // Each data byte is XORed with the key byte at i modulo the key length, so the ten key
        // bytes repeat across the data and the result is as long as encodedData.
        for (int i = 0; i < encodedData.length; i++) {
            decoded[i] = (byte)(encodedData[i] ^ key[i % key.length]);
        }

        encodedMarker = decoded;
    }

    /**
     * The four-byte signature that begins a ZIP local file header: "PK" followed by 3 and 4.
     */
    private static final byte[] ZIP_MAGIC = {0x50, 0x4b, 0x03, 0x04};

    /**
     * True when the file is exactly the marker followed only by whitespace, or when it is 184 or
     * 308 bytes long and its SHA-1 hex digest equals the one listed for that size.
     */
    public static final boolean isKnownSample(final File file)
    {
        long len = file.length();
        // Size gate. A file longer than 128 bytes or shorter than the marker cannot be
        // marker-plus-whitespace, so only sizes 184 and 308 get past it. For example, a 200-byte
        // file returns false here, while a 184-byte file goes on to the hash check.
        if (len > 128 || len < encodedMarker.length) {
            if (len != 184 && len != 308) {
                return false;
            }

            // check known sample hashes

        }

        InputStream fis = null;

        try {
            fis = new FileInputStream(file);

            // The whole file is buffered. The gate keeps len at or below 308, so the int cast
            // cannot truncate.
            byte[] data = new byte[(int)len];
            int read, total = 0;

            // read may return fewer bytes than requested, so total advances until the buffer is
            // full or the stream ends.
            while ((read = fis.read(data, total, data.length - total)) != -1) {
                total += read;
                if (total >= data.length) {
                    break;
                }
            }

            // read is -1 only when the stream ended before the buffer filled, meaning fewer bytes
            // were readable than length() reported. Such a partial image is rejected.
            if (read == -1) {
                return false;
            }

            if (len == 184 || len == 308) {
                // check hash
                String hash = FileHasher.sha1Hex(data);
                // The digest is compared only with the value for the file's own size, so a
                // 184-byte file cannot match the 308-byte entry.
                if ((len == 184 && "d27265074c9eac2e2122ed69294dbc4d7cce9141".equals(hash)) ||
                    (len == 308 && "bec1b52d350d721c7e22a6d4bb0a92909893a3ae".equals(hash))) {
                    return true;
                }

                // not matching
                fis.close();
                return false;
            }

            // len is at least the marker length here, because shorter files were turned away by
            // the size gate, so the copy never pads.
            byte[] magic = Arrays.copyOfRange(data, 0, encodedMarker.length);
            if (Arrays.equals(magic, encodedMarker)) {
                // Whatever follows the marker must be whitespace. A file that is exactly the
                // marker passes.
                return isTrailingWhitespaceOnly(data, encodedMarker.length);
            }

            return false;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // The finally block closes the stream on every return and exception path.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * True only when the file opens as a ZIP and has both named entries. Any failure to open or
     * read it leaves result false.
     */
    public static final boolean isZipArchive(final File file)
    {
        ZipFile zipFile = null;
        boolean result = false;

        try {
            zipFile = new ZipFile(file);

            // Both lookups must succeed; an archive holding only one of the two entries stays
            // false.
            if (zipFile.getEntry("META-INF/MANIFEST.MF") != null && zipFile.getEntry("AndroidManifest.xml") != null) {
                result = true;
            }
        } catch(ArrayIndexOutOfBoundsException e) {
            // Corrupted ZIP

        } catch (FileNotFoundException e) {

        } catch (ZipException e) {
            // Attempted to open a non-ZIP file

        } catch (IOException e) {
            // Can't read ZIP file

        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {}
            }
        }

        return result;
    }

    /**
     * Opens the file for reading and looks at the first of the given entries.
     *
     * @param file    scan target
     * @param entries list of scan ranges
     *
     * @return always null
     */
    public static OnlineTarget scanWithEntries(final File file, final List<ScanEntry> entries)
    {
        if (entries == null) {
            return null;
        }

        file.length();

        RandomAccessFile in = null;

        try {
            in = new RandomAccessFile(file, "r");

            Iterator<ScanEntry> iterator = entries.iterator();
            if (iterator.hasNext()) {
                iterator.next();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
        }

        return null;
    }

    /**
     * Reads at most four bytes from the start of the file and compares them with ZIP_MAGIC.
     */
    public static final boolean hasZipHeader(final File file)
    {
        // A ZIP end-of-central-directory record alone takes 22 bytes, so a shorter file cannot be
        // a complete archive and is rejected without being opened.
        if (file == null || file.length() < 22 /* end of record length */) {
            return false;
        }

        InputStream is = null;
        byte[] buf = new byte[ZIP_MAGIC.length];
        int size, done = 0;

        try {
            is = new FileInputStream(file);

            // Loops because read may return fewer bytes than asked for. If the stream ends first,
            // the unfilled tail stays zero and the comparison fails.
            while ((size = is.read(buf, done, buf.length - done)) != -1) {
                done += size;
                if (done >= ZIP_MAGIC.length) {
                    break;
                }
            }

            FileUtility.closeQuietly(is);
            return Arrays.equals(buf, ZIP_MAGIC);
        } catch (IOException e) {
            return false;
        } finally {
            FileUtility.closeQuietly(is);
        }
    }

    /**
     * True when every byte from startpos to the end is a space, tab, line feed, carriage return or
     * octal 032 (SUB, Ctrl-Z).
     */
    private static boolean isTrailingWhitespaceOnly(byte[] buf, final int startpos)
    {
        // startpos equal to buf.length leaves nothing to check and returns true. Negative
        // positions and positions past the end return false.
        if (startpos < 0 || startpos > buf.length) {
            return false;
        }

        // verify whitespace characters
        for (int i = startpos; i < buf.length; i++) {
            switch (buf[i]) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                case '\032':
                    continue;

                default:
                    return false;
            }
        }

        return true;
    }
}
