/*
 * Gathers, for one installed package, its name, a prefixed SHA-256 hash of that name, a display
 * label and the name of the package that installed it, all read from the system PackageManager
 * reached through MobileSecurityApplication. Both constructors end in the PackageInfo one, which
 * fills every field once. toJson serialises three of them and leaves out the hash. getIconDataUri
 * looks the package up again on each call to render its icon as a PNG data URI.
 */
package app.scan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public final class PackageDetails {

    private final String packageName;
    public final String packageHash;
    private final String appLabel;
    private final String installerPackage;

    /**
     * Throws NameNotFoundException when no package of that name is installed, before any field is
     * set; flags 0 fetch only the basic PackageInfo.
     */
    public PackageDetails(final String packageName) throws PackageManager.NameNotFoundException {
        this(MobileSecurityApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0));
    }

    public PackageDetails(final PackageInfo packageInfo) {
        this.packageName = packageInfo.packageName;
        // Derived from the package name alone, so instances for the same package get the same
        // value, which may be null as hashPackageName allows.
        this.packageHash = hashPackageName(packageName);
        final PackageManager packageManager = MobileSecurityApplication.getInstance().getPackageManager();
        // trimmedappLabel keeps the label untrimmed, because trim() only feeds the emptiness test:
        // a label of three spaces falls back to the package name, while " Foo " keeps its spaces.
        final String trimmedappLabel = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        this.appLabel = TextUtils.isEmpty(trimmedappLabel.trim()) ? packageName : trimmedappLabel;
        // May be null when the system records no installer, in which case toJson writes app_store
        // as JSON null.
        this.installerPackage = packageManager.getInstallerPackageName(packageName);
    }

    public JsonObject toJson() {
        final JsonObject map = new JsonObject();
        JsonElement nameJsonValue = packageName == null ? null : new JsonPrimitive(packageName);
        // A null value is stored as JsonNull.INSTANCE, so all three keys are always present.
        if (nameJsonValue == null) {
            nameJsonValue = JsonNull.INSTANCE;
        }
        map.add("package", nameJsonValue);
        JsonElement labelJsonValue = appLabel == null ? null : new JsonPrimitive(appLabel);
        if (labelJsonValue == null) {
            labelJsonValue = JsonNull.INSTANCE;
        }
        map.add("label", labelJsonValue);
        JsonElement storeJsonValue = installerPackage == null ? null : new JsonPrimitive(installerPackage);
        if (storeJsonValue == null) {
            storeJsonValue = JsonNull.INSTANCE;
        }
        map.add("app_store", storeJsonValue);
        return map;
    }

    /**
     * Any exception, including the package having been uninstalled since construction, makes this
     * return the empty string instead of a data URI.
     */
    public String getIconDataUri() {
        String result = "";

        try {
            final PackageManager pm = MobileSecurityApplication.getInstance().getPackageManager();
            final Drawable drawable = pm.getPackageInfo(packageName, 0).applicationInfo.loadIcon(pm);
            final Bitmap bitmap;

            // A BitmapDrawable's own bitmap is encoded directly; any other drawable, or one
            // without a bitmap, is painted onto a new ARGB bitmap.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // Drawables without an intrinsic size, such as colour drawables that report -1,
                // get a 1x1 bitmap, because createBitmap rejects zero or negative dimensions.
                if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
                } else {
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                }

                final Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect; the prefix built on the
            // next line must name the same format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            result = "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        } catch (final Exception ignored) {
            // if we fail to get icon, just be done.
        }

        return result;
    }

    /**
     * Get the SHA-256 hash of a package name, prefixed with "x"
     *
     * @return App hash, or null if hashing failed
     */
    public static String hashPackageName(final String packageName) {
        final String packageNameHash;
        packageNameHash = DigestUtils.digestHex(DigestUtils.HashAlgorithm.SHA256, packageName);

        // A null from DigestUtils.digestHex is passed through unchanged. Otherwise the result is lowercased with a
        // fixed locale and prefixed, so "AB12" becomes "xab12" on any device.
        return packageNameHash != null ? new StringBuilder().append("x").append(packageNameHash.toLowerCase(Locale.ENGLISH)).toString() : packageNameHash;
    }
}
