/*
 * Copies the audio and video samples that fall in a time window into a new MP4 without decoding
 * them, and reads a file's duration from its metadata. trim registers each audio or video track
 * with a MediaMuxer and copies the rotation through applyOrientation before start. It then pumps
 * samples from the MediaExtractor until the window ends. The extractor and muxer are released on
 * every exit path, through safeStop and safeRelease, which swallow cleanup failures.
 */
package com.tortabex.enhanced

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Corta un archivo de vídeo (o audio) copiando los "tracks" que ya están
 * en el contenedor SIN re-codificar.
 *
 * Si hay algún error, el método devuelve false.
 */
object VideoTrimmer {

    /**
     * Corta [input] entre [startMs] y [endMs] y guarda el resultado en [output].
     * Devuelve true si tuvo éxito.
     */
    fun trim(input: File, output: File, startMs: Long, endMs: Long): Boolean {
        val startUs = startMs * 1000L
        // An end before the start gives a zero duration. Example: 2000 to 5000 ms gives startUs
        // 2,000,000 and durationUs 3,000,000.
        val durationUs = (endMs * 1000L - startUs).coerceAtLeast(0L)

        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(input.absolutePath)
            // Maps each extractor track index to its muxer track index; samples from tracks
            // missing here are skipped.
            val trackMap = HashMap<Int, Int>() // in -> out
            var maxInputSize = 0

            // Preparar la salida.
            output.parentFile?.mkdirs()
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    extractor.selectTrack(i)
                    trackMap[i] = muxer.addTrack(format)
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        // The largest declared sample size across the kept tracks, so one buffer
                        // can hold a sample from any of them.
                        maxInputSize = maxOf(maxInputSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                    }
                }
            }
            if (trackMap.isEmpty()) {
                muxer.safeStop()
                muxer.safeRelease()
                extractor.release()
                return false
            }

            // Falls back to 2 MiB when no kept track declares a maximum input size.
            val bufferSize = if (maxInputSize <= 0) 2 * 1024 * 1024 else maxInputSize
            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()

            // Orientación (retrato vs. paisaje).
            applyOrientation(input, muxer)

            // The orientation hint was applied just above because MediaMuxer accepts it only
            // before start.
            muxer.start()

            var firstPts = -1L
            // Seeks to the sync sample at or before startUs, so the cut begins on a keyframe that
            // can lie before startMs.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            while (true) {
                info.offset = 0
                val sz = extractor.readSampleData(buffer, 0)
                if (sz < 0) break

                val pts = extractor.sampleTime
                // Timestamps are made relative to the first sample read, so the output starts at
                // zero, while the window is measured from startMs. Example: keyframe at 1.5 s,
                // start 2 s, end 5 s gives output covering about 1.5 s to 5 s.
                if (firstPts < 0) firstPts = pts
                val relPts = pts - firstPts
                // The first sample past the window, on any track, ends the copy for all tracks.
                if (pts - startUs > durationUs) break

                val outTrack = trackMap[extractor.sampleTrackIndex]
                if (outTrack != null) {
                    info.size = sz
                    info.presentationTimeUs = relPts.coerceAtLeast(0L)
                    // Only the extractor's sync flag is carried over, as the muxer's key-frame
                    // flag.
                    info.flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    muxer.writeSampleData(outTrack, buffer, info)
                }
                extractor.advance()
            }

            muxer.safeStop()
            muxer.safeRelease()
            extractor.release()
            return true
        } catch (e: Exception) {
            // Ordinary exceptions are logged and reported as false; any other Throwable gets the
            // same cleanup below and is rethrown.
            e.printStackTrace()
            muxer?.safeStop()
            muxer?.safeRelease()
            extractor.release()
            return false
        } catch (e: Throwable) {
            muxer?.safeStop()
            muxer?.safeRelease()
            extractor.release()
            throw e
        }
    }

    /** Detecta la orientación del vídeo y la aplica a la salida. */
    private fun applyOrientation(input: File, muxer: MediaMuxer) {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(input.absolutePath)
            val rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull()
            if (rotation != null) muxer.setOrientationHint(rotation)
        } catch (_: Exception) {
            // ignorar
        } finally {
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    /**
     * Returns 0 when the duration metadata is missing, not numeric, or the file can't be read.
     */
    fun durationMs(input: File): Long {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(input.absolutePath)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    /**
     * Stop failures, such as stopping a muxer that never started, are swallowed so release still
     * runs.
     */
    private fun MediaMuxer.safeStop() {
        try {
            this.stop()
        } catch (_: Exception) {
            // ignoramos
        }
    }

    private fun MediaMuxer.safeRelease() {
        try {
            this.release()
        } catch (_: Exception) {
            // ignoramos
        }
    }
}
