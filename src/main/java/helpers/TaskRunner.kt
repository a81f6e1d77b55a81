package helpers

import android.os.Handler
import android.os.Looper

/**
 * Runs a task after the current work of the main thread (it may touch views and the main thread's
 * Realm); an exception thrown by the task is reported to onError with its message.
 */
object TaskRunner {
    fun execute(task: () -> Unit, onError: (String?) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            try {
                task()
            } catch (e: Exception) {
                onError(e.message)
            }
        }
    }
}
