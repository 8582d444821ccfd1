/*
 * The launcher screen. It loads a video from a pasted link (ReelDownloader) or from a video file
 * shared to the app, lets the user pick a segment with two seek bars, previews it in the
 * VideoView, trims and shares it (VideoTrimmer, FileProvider) and saves the loaded video into the
 * public Movies folder. Slow work runs on plain threads and its result is posted back to the main
 * thread.
 */
package com.tortabex.enhanced

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.core.content.FileProvider
import com.tortabex.enhanced.databinding.ActivityMainBinding
import java.io.File
import java.util.Locale

class MainActivity : Activity() {

    private lateinit var binding: ActivityMainBinding
    private var video: File? = null
    private val handler = Handler(Looper.getMainLooper())
    private val pausePreview = Runnable { binding.videoView.pause() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Preview, trim & share and save stay disabled (see the layout) until a video is loaded.
        binding.statusText.text = "Carga un enlace o comparte un vídeo para empezar."
        binding.loadLinkButton.setOnClickListener { loadLink() }
        binding.previewButton.setOnClickListener { preview() }
        binding.trimShareButton.setOnClickListener { trimAndShare() }
        binding.saveButton.setOnClickListener { saveDownload() }
        val rangeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = showRange()
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
        binding.startSeek.setOnSeekBarChangeListener(rangeListener)
        binding.lengthSeek.setOnSeekBarChangeListener(rangeListener)
        if (intent?.action == Intent.ACTION_SEND) receiveShared(intent)
    }

    private fun loadLink() {
        val link = binding.linkInput.text.toString().trim()
        if (link.isEmpty()) {
            binding.statusText.text = "Pega primero un enlace."
            return
        }
        binding.statusText.text = "Descargando…"
        val out = File(cacheDir, "descarga.mp4")
        loadInBackground(out, "Vídeo descargado.") { ReelDownloader().download(link, out) }
    }

    private fun receiveShared(intent: Intent) {
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return
        binding.statusText.text = "Recibiendo el vídeo…"
        val out = File(cacheDir, "compartido.mp4")
        loadInBackground(out, "Vídeo recibido.") {
            val input = contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("No pude leer el vídeo compartido.")
            input.use { stream -> out.outputStream().use { stream.copyTo(it) } }
        }
    }

    /** Runs [fetch], which writes [file], and reads its duration off the main thread, then loads it. */
    private fun loadInBackground(file: File, message: String, fetch: () -> Unit) =
        inBackground({ fetch(); VideoTrimmer.durationMs(file).toInt() }) { loadVideo(file, it, message) }

    private fun loadVideo(file: File, duration: Int, message: String) {
        video = file
        binding.videoView.setVideoPath(file.absolutePath)
        binding.startSeek.max = duration
        binding.startSeek.progress = 0
        binding.lengthSeek.max = duration
        binding.lengthSeek.progress = duration
        showRange()
        binding.previewButton.isEnabled = true
        binding.trimShareButton.isEnabled = true
        binding.saveButton.isEnabled = true
        binding.statusText.text = message
    }

    /** End of the chosen segment in ms, never past the end of the video. */
    private fun segmentEnd(): Int =
        minOf(binding.startSeek.progress + binding.lengthSeek.progress, binding.startSeek.max)

    private fun showRange() {
        binding.startValue.text = seconds(binding.startSeek.progress)
        binding.lengthValue.text = seconds(binding.lengthSeek.progress)
        binding.rangeValue.text = "${seconds(binding.startSeek.progress)} – ${seconds(segmentEnd())}"
    }

    private fun seconds(ms: Int) = String.format(Locale.ROOT, "%.1f s", ms / 1000.0)

    private fun preview() {
        val start = binding.startSeek.progress
        handler.removeCallbacks(pausePreview)
        binding.videoView.seekTo(start)
        binding.videoView.start()
        handler.postDelayed(pausePreview, (segmentEnd() - start).toLong())
    }

    private fun trimAndShare() {
        val input = video ?: return
        val start = binding.startSeek.progress.toLong()
        val end = segmentEnd().toLong()
        // VideoTrimmer creates the folder; file_paths.xml shares cacheDir/clips.
        val out = File(File(cacheDir, "clips"), "recorte_${System.currentTimeMillis()}.mp4")
        binding.statusText.text = "Cortando…"
        inBackground({ VideoTrimmer.trim(input, out, start, end) }) { ok ->
            if (!ok) {
                binding.statusText.text = "No se pudo cortar el vídeo."
                return@inBackground
            }
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", out)
            val send = Intent(Intent.ACTION_SEND)
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, "Compartir fragmento"))
            binding.statusText.text = "Fragmento listo para compartir."
        }
    }

    private fun saveDownload() {
        val input = video ?: return
        inBackground({
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            dir.mkdirs()
            // createTempFile picks a name no earlier save holds.
            File.createTempFile("Tortabex_", ".mp4", dir).also { input.copyTo(it, overwrite = true) }
        }) { saved ->
            MediaScannerConnection.scanFile(this, arrayOf(saved.absolutePath), arrayOf("video/mp4"), null)
            binding.statusText.text = "Guardado en ${saved.absolutePath}"
        }
    }

    /**
     * Runs [task] on a new thread while progress shows, then hands its result to [onDone] on the
     * main thread, or shows the exception's message in statusText.
     */
    private fun <T> inBackground(task: () -> T, onDone: (T) -> Unit) {
        binding.progress.visibility = View.VISIBLE
        Thread {
            val result = runCatching(task)
            runOnUiThread {
                binding.progress.visibility = View.GONE
                result.onSuccess(onDone).onFailure { binding.statusText.text = it.message ?: it.toString() }
            }
        }.start()
    }
}
