/*
 * Reads the active network fresh on every call to current(), using the context stored at
 * application start. That lateinit context throws if current() runs before the application's
 * onCreate.
 */
package domain

import android.content.Context
import android.net.ConnectivityManager

/** The current connection: status 0 wifi, 1 none, 2 mobile (or another network). */
class Connectivity(val status: Int) {
    companion object {
        /** Set at application start. */
        lateinit var context: Context

        @JvmStatic
        fun current(): Connectivity {
            val info = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
            return Connectivity(
                when {
                    // Checked first, so the network type is read only for a connected network.
                    info == null || !info.isConnected -> 1
                    info.type == ConnectivityManager.TYPE_WIFI -> 0
                    else -> 2
                }
            )
        }
    }
}
