package analytics

import com.microsoft.appcenter.analytics.Analytics

/**
 * Sends a named user action of a page to App Center Analytics.
 */
object AnalyticsLogger {
    fun logEvent(name: String, page: String) {
        Analytics.trackEvent(name, mapOf("page" to page))
    }
}
