/*
 * Starts a StubServer, logs in over real HTTP, and checks that the customer API answers only a
 * request that carries the login's access token. A wrong password gives a body with
 * "success":false rather than an error status.
 */
package server

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StubServerTest {
    /**
     * Returns the status and the body text; a body is sent only when given, and a token only as a
     * Bearer Authorization header.
     */
    private fun call(server: StubServer, method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toByteArray()) } }
        // HttpURLConnection throws from inputStream for statuses of 400 and up, so those bodies
        // are read from errorStream.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to stream.bufferedReader().readText()
    }

    @Test
    fun startsAndGuardsTheApiWithTheLoginToken() {
        val server = StubServer.start(0)
        try {
            val login = call(server, "POST", "Accounts/login", """{"username":"anna","password":"anna123","language":"ENG","version":"5.6.2"}""").second
            // Takes the token from the raw JSON text with a regex; !! fails the test when the
            // login reply has no accessToken.
            val token = Regex("\"accessToken\":\"([^\"]+)\"").find(login)!!.groupValues[1]
            assertTrue(call(server, "POST", "Accounts/login", """{"username":"anna","password":"nope"}""").second.contains("\"success\":false"))
            assertEquals(401, call(server, "GET", "customers/C10000").first)
            assertEquals(200, call(server, "GET", "customers/C10000", token = token).first)
        } finally {
            server.stop()
        }
    }
}
