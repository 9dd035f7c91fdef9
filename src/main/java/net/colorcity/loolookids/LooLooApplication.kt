/*
 * Sets up process-wide state once at start. It stores the application, the Prefs and the
 * Connectivity context in their statics, then starts Firebase, Picasso and emoji support. isTv
 * reads the stored instance, so it works only after onCreate.
 */
package net.colorcity.loolookids

import android.app.Application
import android.content.pm.PackageManager
import app.storage.Prefs
import com.google.firebase.FirebaseApp
import com.squareup.picasso.Picasso
import domain.Connectivity
import emoji.EmojiFont
import androidx.emoji2.text.EmojiCompat

class LooLooApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The statics are set first because later code reads them through lateinit fields.
        instance = this
        Prefs.instance = Prefs(this)
        Connectivity.context = this
        // The options come from the google_* strings. A process that is reused (as in tests) keeps
        // its first FirebaseApp and Picasso.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
        // setSingletonInstance throws IllegalStateException when a singleton already exists; the
        // catch keeps that one.
        try {
            Picasso.setSingletonInstance(Picasso.Builder(this).build())
        } catch (e: IllegalStateException) {
        }
        EmojiCompat.init(EmojiFont.config())
    }

    companion object {
        lateinit var instance: LooLooApplication

        /** Set while a cast session plays. */
        var isCasting = false

        /**
         * Leanback support is what marks a TV device here.
         */
        fun isTv() = instance.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }
}
