/*
 * Tests ReelDownloader against a MockWebServer whose dispatcher serves a chosen page at /page. It
 * echoes any other path back as the body, so the downloaded file's text shows which address was
 * picked. Failing cases return the IllegalStateException message for prefix checks.
 */
package com.tortabex.enhanced

import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ReelDownloaderTest {

    private val server = MockWebServer()
    private val out = File.createTempFile("reel", ".mp4")

    @After
    fun stopServer() = server.shutdown()

    /** Serves [page] at /page and, at any other path, that path as the video's bytes. */
    private fun serve(page: String, code: Int = 200) {
        // A dispatcher replaces queued responses, so every request, however many, gets an answer.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/page") MockResponse().setResponseCode(code).setBody(page)
                else MockResponse().setBody(request.path!!)
        }
    }

    /**
     * This escapes slashes as \/, as they appear in JSON embedded in the page.
     */
    private fun escapedUrl(path: String) = server.url(path).toString().replace("/", "\\/")

    private fun failure(page: String, code: Int = 200): String {
        serve(page, code)
        return assertThrows(IllegalStateException::class.java) {
            ReelDownloader().download(server.url("/page").toString(), out)
        }.message!!
    }

    @Test
    fun hdBeatsSdAndTheAddressIsDecoded() {
        serve("\"browser_native_sd_url\":\"${escapedUrl("/sd.mp4")}\"," +
                "\"browser_native_hd_url\":\"${escapedUrl("/hd.mp4")}?a=1\\u0026b=2\"")
        ReelDownloader().download(server.url("/page").toString(), out)
        assertEquals("/hd.mp4?a=1&b=2", out.readText())
    }

    @Test
    fun loginWallNeedsAMarkerAndNoVideo() {
        // A login marker does not stop the download when the page still offers an og:video
        // address.
        serve("<div id=\"login_form\"></div><meta property=\"og:video\" content=\"${server.url("/og.mp4")}\">")
        ReelDownloader().download(server.url("/page").toString(), out)
        assertEquals("/og.mp4", out.readText())

        // A login link alone gives the not-found message; it takes a login link plus a password
        // input to get the login message.
        assertTrue(failure("<a href=\"/accounts/login\">Entrar</a>").startsWith("No encontré el vídeo"))
        assertTrue(failure("<a href=\"/accounts/login\"></a><input name=\"password\">")
            .startsWith("La red social pidió inicio de sesión"))
        assertTrue(failure("no", 404).startsWith("Facebook respondió 404."))
    }
}
