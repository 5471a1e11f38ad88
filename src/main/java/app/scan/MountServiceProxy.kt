/*
 * Wraps a mount-service binder through reflection so its methods can be called on the resulting
 * interface object. It also offers a static helper that reapplies the JVM default locale to a
 * context's resources on API 24 and later.
 */
package app.scan

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import java.util.Locale

class MountServiceProxy {
    var service: IInterface? = null

    constructor()

    constructor(service: IBinder) {
        val stub = Class.forName("android.os.storage.IMountService\$Stub")
        val asInterface = stub.getMethod("asInterface", IBinder::class.java)
        // asInterface is static, so reflection ignores the Class object passed where the receiver
        // goes.
        this.service = asInterface(stub, service) as IInterface
    }

    companion object {
        @SuppressLint("ObsoleteSdkInt")
        @JvmStatic
        fun applyDefaultLocale(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val locale = Locale.getDefault()
                val config = context.resources.configuration
                config.setLocale(locale)
                context.resources.updateConfiguration(config, context.resources.displayMetrics)
            }
        }
    }
}
