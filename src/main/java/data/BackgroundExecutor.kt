/*
 * Shares one single-thread executor, so tasks run one at a time in submission order, and callers
 * rely on that ordering.
 */
package data

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One background thread for the app's disk and network work, in the order it is submitted. */
object BackgroundExecutor {
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun get(): ExecutorService = executor
}
