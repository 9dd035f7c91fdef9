/*
 * Maps a file key, an identifier plus extension, to its place under each storage root. The
 * internal files directory always comes first, and the external one follows only when available.
 * Callers use first() to pick internal storage for writes and the full lists to check or delete
 * every copy. For example, "a1.mp4" gives filesDir/videos/a1.mp4 and then, when external storage
 * exists, its videos/a1.mp4.
 */
package app.storage

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/** Where downloaded videos and their thumbnails live: internal storage first, then external. */
object FileStore {
    fun rootDir(context: Context): File = context.filesDir

    private fun roots(context: Context) = listOfNotNull(rootDir(context), context.getExternalFilesDir(null))

    fun storageDirs(context: Context) = roots(context).flatMap { listOf(File(it, "videos"), File(it, "thumbnails")) }

    fun videoFiles(context: Context, key: String) = roots(context).map { File(it, "videos/$key") }

    fun thumbnailFiles(context: Context, key: String) = roots(context).map { File(it, "thumbnails/$key") }

    fun thumbnailFile(context: Context, key: String) = thumbnailFiles(context, key).first()

    fun saveBitmap(bitmap: Bitmap, file: File) {
        file.parentFile?.mkdirs()
        // Writes a JPEG at quality 90; use closes the stream even when compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
