// Stand-in plumbing, not a real server: request reading and JSON answers shared by the stand-ins
// of the user centre, control plane and feedback service (stubs/ only; the app never loads it).
package run.lucy.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONObject

/** One request as the stand-ins read it; [path] is the part after the service prefix. */
internal class StandInRequest(private val exchange: HttpExchange, val path: String) {
    val method: String = exchange.requestMethod.uppercase()

    val query: Map<String, List<String>> = exchange.requestURI.rawQuery.orEmpty()
        .split('&')
        .filter { it.isNotEmpty() }
        .map { part ->
            URLDecoder.decode(part.substringBefore('='), "UTF-8") to
                URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }
        .groupBy({ it.first }, { it.second })

    val bodyText: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    /** The body as a JSON object; an empty body reads as `{}`. */
    fun json(): JSONObject {
        val text = bodyText.trim()
        if (text.isEmpty()) return JSONObject()
        return runCatching { JSONObject(text) }.getOrElse { throw StandInFailure(400, 40000, "请求体不是 JSON 对象") }
    }

    fun queryValue(name: String): String? = query[name]?.firstOrNull()

    /**
     * The token of the Authorization header: its last word, so "Bearer t" and the control plane's
     * "Bearer Bearer t" both give "t".
     */
    val bearerToken: String? =
        exchange.requestHeaders.getFirst("Authorization")?.trim()?.split(Regex("\\s+"))?.lastOrNull()?.takeIf { it.isNotEmpty() }
}

/** An answer of a stand-in: HTTP status and JSON body. */
internal class StandInAnswer(val status: Int, val body: JSONObject)

/** Thrown by a stand-in handler to answer with an error. */
internal class StandInFailure(val httpStatus: Int, val code: Int, message: String) : RuntimeException(message)

internal fun JSONObject.text(vararg names: String): String? =
    names.firstNotNullOfOrNull { name -> opt(name)?.takeIf { it != JSONObject.NULL }?.toString()?.trim()?.takeIf { it.isNotEmpty() } }

internal fun HttpExchange.send(answer: StandInAnswer) {
    val bytes = answer.body.toString().toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(answer.status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
