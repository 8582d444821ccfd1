/*
 * Fetches the HTML of a social-network page, finds a direct video address embedded in it and
 * streams that video into a file. download walks the (URL, User-Agent) attempts built by
 * buildAttempts and, for each one, runs fetchHtml, looksLikeLoginWall and extractVideoUrl, then
 * calls downloadFile on the first address found. All requests share one OkHttp client whose cookie
 * jar keeps cookies per host, so cookies set during an earlier attempt are sent with later
 * requests to the same host. Each attempt's failure is kept only as a message, and the last
 * message is reported when every attempt fails.
 */
package com.tortabex.enhanced

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Descarga de Reels / Instagram / Facebook.
 *
 * Estrategia (en orden):
 *   1) Probar la URL tal cual con User-Agents de escritorio e iPhone.
 *   2) Según la red social, probar variantes de host de Facebook
 *      (www, m, web, mbasic) o los endpoints "embed" de Instagram.
 *   3) Si el HTML pide login, devolver un mensaje claro ("la red
 *      social pidió inicio de sesión, comparte el archivo de vídeo").
 */
class ReelDownloader {

    private val cookieStore = HashMap<String, MutableList<Cookie>>()

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val list = cookieStore.getOrPut(url.host) { mutableListOf() }
            for (c in cookies) {
                // A new cookie replaces any stored cookie with the same name, so each host keeps
                // at most one cookie per name.
                list.removeAll { it.name == c.name }
                list.add(c)
            }
        }
        // Returns a copy of the stored list, so the appended locale cookie never enters
        // cookieStore and is added again to every request, whatever its host.
        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            (cookieStore[url.host] ?: emptyList()).toMutableList().apply {
                // Cookie de idioma (en_US) añadida a cada petición.
                add(
                    Cookie.Builder()
                        .domain("facebook.com")
                        .name("locale")
                        .value("en_US")
                        .build()
                )
            }
    }

    /**
     * Redirects are followed, so fetchHtml receives the HTML of the final page, and cookies set
     * along the redirect chain pass through the cookie jar.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val desktopUa =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
    private val iphoneUa =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Mobile/15E148 Safari/604.1"
    private val androidUa =
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36"

    /**
     * Patterns are checked in list order and the first non-blank match wins, so HD fields beat SD
     * fields and the og:video meta tags are the last resort. Each pattern captures lazily up to
     * the next quote, which yields the still-escaped value that decode cleans up.
     */
    private val videoUrlPatterns: List<Pattern> = listOf(
        Pattern.compile("\"browser_native_hd_url\":\"(.*?)\""),
        Pattern.compile("\"browser_native_sd_url\":\"(.*?)\""),
        Pattern.compile("\"playable_url_quality_hd\":\"(.*?)\""),
        Pattern.compile("\"playable_url\":\"(.*?)\""),
        Pattern.compile("\"hd_src\":\"(.*?)\""),
        Pattern.compile("\"sd_src\":\"(.*?)\""),
        Pattern.compile("\"video_url\":\"(.*?)\""),
        Pattern.compile("\"video_versions\":\\[\\{[^}]*?\"url\":\"(.*?)\""),
        // <meta property="og:video" content="...">
        Pattern.compile("property=\"og:video\"\\s+content=\"(.*?)\""),
        Pattern.compile("property=\"og:video:url\"\\s+content=\"(.*?)\""),
    )

    /**
     * Intenta descargar el vídeo asociado a [pageUrl] en [outFile].
     * Si ningún intento funciona, lanza una excepción con un mensaje
     * claro al usuario.
     */
    fun download(pageUrl: String, outFile: File) {
        // Every failed attempt overwrites this message, so the final text describes only the last
        // attempt; buildAttempts always returns at least two attempts.
        var lastError: String = "No pude abrir el enlace."
        for ((url, ua) in buildAttempts(pageUrl.trim())) {
            try {
                val html = fetchHtml(url, ua)
                if (looksLikeLoginWall(html)) {
                    lastError = "La red social pidió inicio de sesión para ese vídeo " +
                            "(privado o restringido). Comparte el ARCHIVO de vídeo en su lugar."
                    continue
                }
                val direct = extractVideoUrl(html)
                if (direct != null) {
                    // A failure here is caught below like any fetch error, so the loop moves on to
                    // the next attempt, which may write outFile again.
                    downloadFile(direct, outFile)
                    return
                }
                lastError = "No encontré el vídeo en el HTML (la red social pudo cambiar su formato)."
            } catch (e: Exception) {
                // Errors without a message fall back to a generic text, so lastError is never
                // null.
                lastError = e.message ?: "Fallo al abrir el enlace."
            }
        }
        throw IllegalStateException(
            lastError + "\n\nSolución segura: descarga el vídeo con cualquier app y " +
                    "compártelo como ARCHIVO de vídeo a Tortabex Enhanced."
        )
    }

    // ─── Construcción de intentos ────────────────────────────────────

    private fun buildAttempts(input: String): List<Pair<String, String>> {
        // If the input cannot be parsed, host stays empty and only the two as-is attempts are
        // built.
        val parsed = input.toHttpUrlOrNullSafe()
        val host = parsed?.host ?: ""
        val list = mutableListOf<Pair<String, String>>()
        // 1) Tal cual con User-Agent de escritorio.
        list.add(input to desktopUa)
        // 2) Tal cual con User-Agent de iPhone.
        list.add(input to iphoneUa)
        // 3) Variantes según red social.
        when {
            host.contains("instagram.com") || host.contains("instagr.am") -> {
                list.addAll(instagramAttempts(input))
            }
            host.contains("facebook.com") -> {
                list.addAll(facebookHostVariants(input))
            }
        }
        // Quitar duplicados conservando orden.
        return list.distinctBy { it.first + "|" + it.second }
    }

    private fun facebookHostVariants(input: String): List<Pair<String, String>> {
        val hosts = listOf(
            "www.facebook.com" to desktopUa,
            "m.facebook.com" to androidUa,
            "web.facebook.com" to iphoneUa,
            "mbasic.facebook.com" to desktopUa,
        )
        // Only the host changes; scheme, path and query stay as given.
        val parsed = input.toHttpUrlOrNullSafe() ?: return emptyList()
        return hosts.map { (host, ua) ->
            parsed.newBuilder().host(host).build().toString() to ua
        }
    }

    private fun instagramAttempts(input: String): List<Pair<String, String>> {
        val attempts = mutableListOf<Pair<String, String>>()
        // Takes the first segment of one of these kinds and the code that follows it; the query
        // string and any later segments are dropped. Example: .../reels/AbC_1/?igsh=x gives type
        // reel and id AbC_1.
        val reelMatch = Regex("/(reel|reels|p|tv)/([A-Za-z0-9_-]+)").find(input)
        if (reelMatch != null) {
            // "reels" se normaliza a "reel".
            val typeParam = reelMatch.groupValues[1].let { if (it == "reels") "reel" else it }
            val id = reelMatch.groupValues[2]
            val embed1 = "https://www.instagram.com/$typeParam/$id/embed/captioned/"
            val embed2 = "https://www.instagram.com/$typeParam/$id/embed/"
            val rawReel = "https://www.instagram.com/$typeParam/$id/"
            // The embed pages are tried before the plain post page, each with the agent paired to
            // it here.
            attempts.add(embed1 to desktopUa)
            attempts.add(embed2 to desktopUa)
            attempts.add(rawReel to iphoneUa)
        }
        return attempts
    }

    /**
     * Any exception thrown during conversion becomes null, the same result as an invalid URL.
     */
    private fun String.toHttpUrlOrNullSafe(): HttpUrl? =
        try { this.toHttpUrlOrNull() } catch (_: Exception) { null }

    // ─── HTTP + extracción ──────────────────────────────────────────

    private fun fetchHtml(url: String, userAgent: String): String {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
            )
            .header("Accept-Language", "en-US,en;q=0.9")
            .header("Upgrade-Insecure-Requests", "1")
            .header("Sec-Fetch-Dest", "document")
            .header("Sec-Fetch-Mode", "navigate")
            .header("Sec-Fetch-Site", "none")
            .header("Sec-Fetch-User", "?1")
            .build()
        // Only a 2xx status passes; any other status throws with its code, and download keeps that
        // text as its error message. The whole body is read into memory as one string.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("Facebook respondió ${resp.code}.")
            }
            return (resp.body ?: throw IllegalStateException("Respuesta vacía."))
                .string()
        }
    }

    /** Heurística: la red social pide login si el HTML trae marcadores típicos. */
    private fun looksLikeLoginWall(html: String): Boolean {
        // Only the marker checks use the lowercased copy; the video patterns run on the original
        // HTML, exactly as extractVideoUrl does.
        val lower = html.lowercase(Locale.ROOT)
        // Si encontramos una URL de vídeo real, NO es un muro de login.
        for (p in videoUrlPatterns) {
            if (p.matcher(html).find()) return false
        }
        val markers = listOf(
            "login_form",
            "you must log in",
            "iniciar sesión para continuar",
            "log in to instagram",
            "inicia sesión para ver",
        )
        // A page counts as a login wall if it has a listed phrase, or a login path together with a
        // password or email field. Requiring the pair keeps a page that merely links to a login
        // path from being rejected.
        return markers.any { lower.contains(it) } ||
                (lower.contains("/accounts/login") && lower.contains("password")) ||
                (lower.contains("/login/") && lower.contains("name=\"email\""))
    }

    private fun extractVideoUrl(html: String): String? {
        for (p in videoUrlPatterns) {
            val m = p.matcher(html)
            if (m.find()) {
                // A match with no captured group moves on to the next pattern.
                val raw = m.group(1) ?: continue
                if (raw.isNotBlank()) return decode(raw)
            }
        }
        return null
    }

    private fun decode(raw: String): String {
        val v = raw.replace("\\/", "/").replace("&amp;", "&")
        // Decodifica \uXXXX manualmente.
        val sb = StringBuilder()
        var i = 0
        while (i < v.length) {
            if (i + 5 < v.length && v[i] == '\\' && v[i + 1] == 'u') {
                val code = v.substring(i + 2, i + 6)
                val cp = code.toIntOrNull(16)
                if (cp != null) {
                    sb.append(cp.toChar())
                    i += 6
                    continue
                }
            }
            sb.append(v[i])
            i++
        }
        return sb.toString()
    }

    private fun downloadFile(url: String, outFile: File) {
        val req = Request.Builder().url(url).header("User-Agent", desktopUa).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("No se pudo descargar el vídeo (${resp.code}).")
            }
            val body = resp.body ?: throw IllegalStateException("Descarga vacía.")
            // Creates any missing parent directories. FileOutputStream truncates an existing file,
            // and the body is then streamed in without being held in memory as a whole.
            outFile.parentFile?.mkdirs()
            FileOutputStream(outFile).use { out ->
                body.byteStream().copyTo(out)
            }
        }
    }
}
