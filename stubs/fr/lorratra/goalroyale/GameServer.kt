/*
 * Stand-in for the game's server API (the real backend is not rebuilt here), for tests and runs:
 * POST /api/groyale/fcm-token and /api/groyale/fcm-token/delete of https://backend.example and
 * POST /api/google/native of https://play-hub.example, served on loopback. Loading it points this
 * JVM's https URLs of those two hosts at it; other hosts are reached as usual.
 */
package fr.lorratra.goalroyale

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

object GameServer {
    /** FCM tokens registered for each player JWT. */
    val tokens = ConcurrentHashMap<String, MutableSet<String>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** An unsigned JWT carrying these claims. */
    fun jwt(claims: JSONObject) = listOf("{\"alg\":\"none\"}", claims.toString())
        .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    private fun claims(jwt: String) = JSONObject(String(Base64.getUrlDecoder().decode(jwt.split(".")[1])))

    init {
        server.createContext("/") { x ->
            val (code, out) = try {
                val body = JSONObject(String(x.requestBody.readBytes()))
                val bearer = x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                when (val path = x.requestURI.path) {
                    // The player's account is the one that the Google id token carries.
                    "/api/google/native" -> 200 to JSONObject()
                        .put("token", jwt(JSONObject().put("sub", claims(body.getString("id_token")).getString("email")))).toString()
                    "/api/groyale/fcm-token", "/api/groyale/fcm-token/delete" -> {
                        val t = body.getString("token")
                        require(bearer.isNotBlank() && t.isNotBlank())
                        val mine = tokens.getOrPut(bearer) { ConcurrentHashMap.newKeySet() }
                        if (path.endsWith("/delete")) mine.remove(t) else mine.add(t)
                        200 to "{}"
                    }
                    else -> 404 to "{}"
                }
            } catch (e: Exception) { 400 to "{}" }
            val b = out.toByteArray()
            x.sendResponseHeaders(code, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        server.start()
        val direct = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { p -> if (p != "https") null else object : URLStreamHandler() {
            override fun openConnection(u: URL) =
                if (u.host == "backend.example" || u.host == "play-hub.example")
                    URL("http", server.address.hostString, server.address.port, u.file).openConnection()
                else URL(direct, u.toString()).openConnection()
        } }
    }
}
