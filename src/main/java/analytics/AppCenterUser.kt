package analytics

import com.microsoft.appcenter.AppCenter

/**
 * The user id that App Center attaches to analytics events and crash reports.
 */
object AppCenterUser {
    fun setUserId(userId: String?) {
        AppCenter.setUserId(userId)
    }
}
