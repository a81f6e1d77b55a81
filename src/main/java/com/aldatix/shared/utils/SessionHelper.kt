package com.aldatix.shared.utils

import session.SessionState

/**
 * Opens the session of the user who has just signed in.
 */
object SessionHelper {
    fun setUserId(userId: String) {
        SessionState.userId = userId
        SessionState.loggedIn = true
    }
}
