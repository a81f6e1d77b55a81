package session

/**
 * Whether a user is signed in during this process, and who.
 */
object SessionState {
    var loggedIn: Boolean = false
    var userId: String? = null
}
