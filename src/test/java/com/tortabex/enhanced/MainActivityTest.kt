/*
 * Drives MainActivity under Robolectric by building it, clicking its buttons or setting its seek
 * bars, then waiting with finishWork for the background thread and its posted result. Afterwards
 * it checks status text, range labels, VideoView state, started intents and files on disk.
 * MockWebServer stands in for the network. ShadowMediaMetadataRetriever supplies each video's
 * duration, keyed by file path. ShadowMediaExtractor supplies the tracks the trim step reads. A
 * duration has to be registered before the activity loads a file, because its duration is read
 * right after the file is written.
 */
package com.tortabex.enhanced

import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Each test gets a new server, and stopServer shuts it down afterwards; tests that enqueue
     * nothing can still check requestCount.
     */
    private val server = MockWebServer()
    /**
     * Holds the 100 bytes 0 to 99. Every test compares downloaded, copied, shared and saved files
     * against them byte for byte.
     */
    private val videoBytes = ByteArray(100) { it.toByte() }
    /**
     * This is the same directory the activity writes descarga.mp4 and compartido.mp4 into, so
     * tests can register metadata for, and read, exactly those paths.
     */
    private val cacheDir = RuntimeEnvironment.getApplication().cacheDir

    @After
    fun stopServer() = server.shutdown()

    /**
     * The !! makes a missing view id fail at once with a NullPointerException.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    /** Waits for the background thread, then runs what it posted to the main thread. */
    private fun MainActivity.finishWork() {
        // Polling stops after 10 s, so a hung task ends in failing assertions instead of a hung
        // test.
        val deadline = System.currentTimeMillis() + 10_000
        // The do-while idles the looper at least once, even when no background work started, as
        // with an empty link.
        do {
            // Sleeping gives the worker thread time to finish. idle() then runs the block it
            // posted with runOnUiThread, and that block sets progress back to GONE.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (view<View>(R.id.progress).visibility == View.VISIBLE && System.currentTimeMillis() < deadline)
    }

    /**
     * The file need not exist yet; the shadow answers for that absolute path whenever a retriever
     * is pointed at it.
     */
    private fun withDuration(name: String, ms: Int): File = File(cacheDir, name).also {
        ShadowMediaMetadataRetriever.addMetadata(it.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "$ms")
    }

    private fun loadLink(link: String): MainActivity {
        // setup() runs create, start and resume, so onCreate has wired the listeners before the
        // click.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.view<EditText>(R.id.linkInput).setText(link)
        activity.view<Button>(R.id.loadLinkButton).performClick()
        activity.finishWork()
        return activity
    }

    /** Starts the app as the share sheet does, with a 5 s video file. */
    private fun startWithSharedVideo(): MainActivity {
        // The temp file lies outside cacheDir and is passed as a file Uri, so the test exercises
        // the copy through contentResolver.
        val sent = File.createTempFile("sent", ".mp4").apply { writeBytes(videoBytes) }
        val intent = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent))
        // A 5000 ms duration sets both seek bars to max 5000, and later tests rely on that cap.
        withDuration("compartido.mp4", 5000)
        // onCreate sees ACTION_SEND and starts the copy, and finishWork waits for it to load.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().apply { finishWork() }
    }

    @Test
    fun startShowsTheScreenWithVideoButtonsDisabled() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.text(R.id.instructions).startsWith("Pega el enlace"))
        for (id in listOf(R.id.previewButton, R.id.trimShareButton, R.id.saveButton)) {
            assertFalse(activity.view<Button>(id).isEnabled)
        }
        assertTrue(activity.view<Button>(R.id.loadLinkButton).isEnabled)
    }

    @Test
    fun emptyLinkStartsNoDownload() {
        // The link trims to empty, so loadLink returns before any background work and the server
        // sees no request.
        val activity = loadLink("  ")
        assertEquals("Pega primero un enlace.", activity.text(R.id.statusText))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun linkDownloadsTheVideoAndLoadsIt() {
        // The slashes are escaped as \/, the way the link appears inside the page's JSON. The page
        // is served first and the video bytes second.
        val video = server.url("/v.mp4").toString().replace("/", "\\/")
        server.enqueue(MockResponse().setBody("<script>{\"playable_url\":\"$video\"}</script>"))
        server.enqueue(MockResponse().setBody(Buffer().write(videoBytes)))
        val file = withDuration("descarga.mp4", 5000)

        val activity = loadLink(server.url("/reel/1").toString())

        assertEquals("Vídeo descargado.", activity.text(R.id.statusText))
        assertArrayEquals(videoBytes, file.readBytes())
        // This first request is the page, and it is discarded so the next one can be checked as
        // the video fetch.
        server.takeRequest()
        assertEquals("/v.mp4", server.takeRequest().path)
        assertEquals(file.absolutePath, shadowOf(activity.view<VideoView>(R.id.videoView)).videoPath)
        assertTrue(activity.view<Button>(R.id.saveButton).isEnabled)
    }

    @Test
    fun loginWallShowsTheDownloadersMessage() {
        // The same login-form page is queued twice, so both of up to two requests get it.
        repeat(2) { server.enqueue(MockResponse().setBody("<form id=\"login_form\"></form>")) }
        val activity = loadLink(server.url("/reel/1").toString())
        assertTrue(activity.text(R.id.statusText).startsWith("La red social pidió inicio de sesión"))
        // Progress is hidden even on failure, because inBackground sets GONE before choosing the
        // success or failure branch.
        assertEquals(View.GONE, activity.view<View>(R.id.progress).visibility)
    }

    @Test
    fun sharedFileIsCopiedAndTheSeekBarsBoundTheRange() {
        val activity = startWithSharedVideo()
        assertEquals("Vídeo recibido.", activity.text(R.id.statusText))
        assertArrayEquals(videoBytes, File(cacheDir, "compartido.mp4").readBytes())
        assertEquals("0.0 s – 5.0 s", activity.text(R.id.rangeValue))

        // Setting progress from code still fires onProgressChanged, which calls showRange.
        activity.view<SeekBar>(R.id.startSeek).progress = 4000
        activity.view<SeekBar>(R.id.lengthSeek).progress = 2500
        assertEquals("4.0 s", activity.text(R.id.startValue))
        assertEquals("2.5 s", activity.text(R.id.lengthValue))
        // The end is minOf(4000 + 2500, 5000) = 5000, so the range shows 5.0 s and not 6.5 s.
        assertEquals("4.0 s – 5.0 s", activity.text(R.id.rangeValue))
    }

    @Test
    fun previewPlaysFromTheStartAndPausesAfterTheLength() {
        val activity = startWithSharedVideo()
        activity.view<SeekBar>(R.id.startSeek).progress = 1000
        activity.view<SeekBar>(R.id.lengthSeek).progress = 2000
        // The segment runs from 1000 ms to 3000 ms, so pausePreview is posted with a delay of 3000
        // − 1000 = 2000 ms.
        activity.view<Button>(R.id.previewButton).performClick()

        val videoView = activity.view<VideoView>(R.id.videoView)
        val shadow = shadowOf(videoView)
        assertEquals(1000, videoView.currentPosition)
        assertEquals(ShadowVideoView.START, shadow.currentVideoState)
        // At 1999 ms the delayed pause has not run yet; one more millisecond reaches the 2000 ms
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertEquals(ShadowVideoView.START, shadow.currentVideoState)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(ShadowVideoView.PAUSE, shadow.currentVideoState)
    }

    @Test
    fun trimSharesTheClipThroughTheFileProviderOrSaysItFailed() {
        val activity = startWithSharedVideo()
        activity.view<Button>(R.id.trimShareButton).performClick()
        activity.finishWork()
        // No extractor track is registered yet for compartido.mp4, and the test expects the trim
        // to report failure through the status text.
        assertEquals("No se pudo cortar el vídeo.", activity.text(R.id.statusText))

        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240)
        // This registers one AVC track whose sample data is videoBytes, so the second trim has
        // content to copy.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(cacheDir, "compartido.mp4").absolutePath), format, videoBytes)
        activity.view<Button>(R.id.trimShareButton).performClick()
        activity.finishWork()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val clip = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority is packageName plus ".fileprovider", matching the string trimAndShare
        // passes to getUriForFile.
        assertEquals("com.tortabex.enhanced.fileprovider", clip.authority)
        // Reading through contentResolver resolves the FileProvider Uri back to the clip under
        // cacheDir/clips.
        assertArrayEquals(videoBytes, activity.contentResolver.openInputStream(clip)!!.use { it.readBytes() })
    }

    @Test
    fun saveCopiesIntoMoviesWithoutOverwritingAnEarlierSave() {
        val activity = startWithSharedVideo()
        val saved = (1..2).map {
            activity.view<Button>(R.id.saveButton).performClick()
            activity.finishWork()
            // The saved path is read back from the status text by stripping its fixed prefix.
            File(activity.text(R.id.statusText).removePrefix("Guardado en "))
        }
        // createTempFile picks a fresh name on each save, so the second save must not reuse the
        // first path.
        assertNotEquals(saved[0], saved[1])
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        for (file in saved) {
            assertEquals(movies, file.parentFile)
            assertArrayEquals(videoBytes, file.readBytes())
        }
    }
}
