/*
 * Runs clearCache on the shared background thread, so it waits behind other disk work queued
 * there. stopSelf(startId) stops the service only if no newer start request has arrived.
 * START_NOT_STICKY means the system does not restart it if killed.
 */
package net.colorcity.loolookids.data.local

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.storage.LocalRepository
import data.BackgroundExecutor

/** Clears the downloaded videos and thumbnails off the main thread, then stops. */
class CacheCleanupService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        BackgroundExecutor.get().execute {
            LocalRepository(applicationContext).clearCache()
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }
}
