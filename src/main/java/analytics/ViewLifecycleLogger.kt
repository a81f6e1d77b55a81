package analytics

import com.microsoft.appcenter.analytics.Analytics

/**
 * Sends screen lifecycle steps (a screen loaded, a screen shown) to App Center Analytics.
 */
object ViewLifecycleLogger {
    enum class ViewLifecycleEvent { DidLoad, DidAppear }

    fun log(event: ViewLifecycleEvent, page: String) {
        Analytics.trackEvent(event.name, mapOf("page" to page))
    }
}
