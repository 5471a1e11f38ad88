/*
 * Exposed to page script as requestAppIcon, and each call is queued on a single background thread.
 * That thread loads the package's icon, renders it into an ARGB bitmap, and encodes it as PNG and
 * then base64. It posts the result to the LiveData. Requests are handled one at a time in call
 * order. A package that is not found still posts a response, with a null icon.
 */
package com.telteno.ms.ui.safelogin;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.lifecycle.MutableLiveData;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The JavaScript API of the remote app control pages: the page asks for the icons of installed
 * applications, which are drawn off the main thread and posted to responseData.
 */
final class RACJavaScriptInterface {
    /**
     * A single thread keeps the responses in the same order as the requests.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    MutableLiveData<AppIconResponseData> responseData;

    RACJavaScriptInterface(MutableLiveData<AppIconResponseData> responseData) {
        this.responseData = responseData;
    }

    @JavascriptInterface
    public void requestAppIcon(final String packageName) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String icon = null;
                try {
                    Drawable drawable = MobileSecurityApplication.getInstance().getPackageManager()
                            .getApplicationIcon(packageName);
                    // Drawables without an intrinsic size report -1 or 0, and createBitmap rejects
                    // sizes that are not positive. The max calls keep the bitmap at least 1 by 1
                    // pixel.
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                            Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    drawable.draw(new Canvas(bitmap));
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    // NO_WRAP keeps the base64 text on a single line.
                    icon = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
                } catch (PackageManager.NameNotFoundException e) {
                }
                // The field is read into a local once, so the null check and the post use the same
                // reference.
                MutableLiveData<AppIconResponseData> data = responseData;
                if (data != null) {
                    // postValue is needed because this runs off the main thread. LiveData keeps
                    // only the latest of several posts made before the main thread delivers them,
                    // so quick successive requests can leave observers seeing only the last icon.
                    data.postValue(new AppIconResponseData(packageName, icon));
                }
            }
        });
    }
}
