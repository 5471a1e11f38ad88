/*
 * Reduces an archive to the entries and leading bytes that a JSON recipe selects. build() picks
 * the rule set for the target's file type, copies each matching non-directory entry through copy()
 * with the limit from includedBytes, then appends the marker entries. A read, write or recipe
 * error deletes the partial file and yields null.
 */
package app.scan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the skeleton of an archive that the scan server asked for instead of the whole file. The
 * recipe is JSON keyed by file type, e.g. {"APK": {"include": [...], "add": [...]}}: each include
 * rule names an entry ("file") or a name prefix ("dir"), optionally with "preview", the number of
 * leading bytes to keep of each such entry; each add rule names an empty marker entry to add.
 */
public final class SkeletonApkBuilder {

    /**
     * Writes the skeleton to a new file in the cache directory. Null when the recipe has no rules
     * for the target's file type, the recipe or the archive can't be read, or writing fails.
     */
    public static File build(ScanTarget target, String recipe) {
        File skeleton = null;
        ZipFile archive = null;
        ZipOutputStream out = null;
        try {
            // The key is the enum constant name of the target's file type, such as APK; a missing
            // key means no skeleton.
            JSONObject rules = new JSONObject(recipe).optJSONObject(target.getFileType().name());
            if (rules == null) {
                return null;
            }
            JSONArray include = rules.optJSONArray("include");
            JSONArray add = rules.optJSONArray("add");
            archive = new ZipFile(target.getAbsolutePath());
            skeleton = File.createTempFile("skeleton", ".apk", ScanService.appContext.getCacheDir());
            out = new ZipOutputStream(new FileOutputStream(skeleton));
            for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                long limit = includedBytes(include, entry.getName());
                // A limit of 0 also comes from a rule with preview 0, so such entries are left out
                // just like unmatched ones.
                if (limit != 0 && !entry.isDirectory()) {
                    // Only the name is carried over, so the source entry's other attributes are
                    // not copied.
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    copy(archive.getInputStream(entry), out, limit);
                    out.closeEntry();
                }
            }
            for (int i = 0; add != null && i < add.length(); i++) {
                // A marker rule without a string "file" throws JSONException, which discards the
                // whole skeleton.
                out.putNextEntry(new ZipEntry(add.getJSONObject(i).getString("file")));
                out.closeEntry();
            }
            // Closed inside the try so a failure while finishing the archive still deletes the
            // file; out is then nulled so finally does not close it twice.
            out.close();
            out = null;
            return skeleton;
        } catch (IOException | JSONException e) {
            if (skeleton != null) {
                skeleton.delete();
            }
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (archive != null) {
                try {
                    archive.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Bytes of the entry to keep: 0 when no rule includes it, -1 for all of it, else the preview
     * size of the first matching rule.
     */
    private static long includedBytes(JSONArray include, String name) throws JSONException {
        for (int i = 0; include != null && i < include.length(); i++) {
            JSONObject rule = include.getJSONObject(i);
            // A rule with "file" is matched exactly and its "dir" is ignored; "dir" is a plain
            // prefix, so "lib" also matches "libx/a".
            boolean matches = rule.has("file") ? name.equals(rule.getString("file"))
                    : rule.has("dir") && name.startsWith(rule.getString("dir"));
            if (matches) {
                return rule.has("preview") ? rule.getLong("preview") : -1;
            }
        }
        return 0;
    }

    private static void copy(InputStream in, ZipOutputStream out, long limit) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Example: preview 10000 reads up to 8192 bytes, then up to 1808, then stops; the int
            // cast cannot overflow because the length is capped at the buffer size.
            long left = limit < 0 ? Long.MAX_VALUE : limit;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        } finally {
            in.close();
        }
    }
}
